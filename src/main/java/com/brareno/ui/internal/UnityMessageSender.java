/*
 * Sends string messages to the Unity object "BrareNo" through its "OnEvent2" method, splitting
 * long payloads into chunks of at most 850 characters. Each chunk is sent as
 * "requestKey|method|partNo|total|body" with 1-based part numbers so the receiver can reassemble
 * them. An empty message still sends one frame, "1|1" with no body.
 */
package com.brareno.ui.internal;

import android.text.TextUtils;

import com.brareno.core.internal.util.PPLog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends messages to the Unity object "BrareNo", split into numbered parts.
 */
public class UnityMessageSender {

	private static final int MESSAGE_LIMIT_LENGTH = 850;
	private static final String MESSAGE_SPLIT = "|";

	public static void logd(String msg) {
		PPLog.d("pplus_unity", msg);
	}

	/**
	 * Cuts the text into 850-character pieces. For example, 2000 characters give 850, 850 and 300.
	 * Exactly 1700 characters give two pieces, because the final check adds no empty remainder.
	 */
	private static List<String> makeUnityMsgBody(String msg) {
		if (TextUtils.isEmpty(msg)) {
			msg = "";
		}

		List<String> unityMsgBodyList = new ArrayList<String>();

		while (msg.length() > MESSAGE_LIMIT_LENGTH) {
			unityMsgBodyList.add(msg.substring(0, MESSAGE_LIMIT_LENGTH));
			msg = msg.substring(MESSAGE_LIMIT_LENGTH);
		}

		if (msg.length() > 0) {
			unityMsgBodyList.add(msg);
		}

		return unityMsgBodyList;
	}

	private static void sendUnitySplitsMessage(String unityMsgHead, List<String> unityMsgBodyList) {

		for (int msgNo = 0; msgNo < unityMsgBodyList.size(); msgNo++) {
			// Neither the body nor the head is escaped, so a "|" inside the body appears as extra
			// separators to the receiver.
			String unitySplitsMsg = unityMsgHead + (msgNo + 1) + MESSAGE_SPLIT + unityMsgBodyList.size() + MESSAGE_SPLIT + unityMsgBodyList.get(msgNo);
			logd("[UnitySplitMessage]" + unitySplitsMsg);

			UnityPlayer.UnitySendMessage("BrareNo", "OnEvent2", unitySplitsMsg);
		}
	}

	private static void UnityMessage(String requestKey, String method, String msg) {

		String unityMsgHead = requestKey + MESSAGE_SPLIT + method + MESSAGE_SPLIT;

		// 빈값일 경우.
		if (TextUtils.isEmpty(msg)) {
			// Sent directly because makeUnityMsgBody returns an empty list for empty text, which
			// would send nothing at all.
			String unitySplitsMsg = unityMsgHead + 1 + MESSAGE_SPLIT + 1 + MESSAGE_SPLIT;
			
			UnityPlayer.UnitySendMessage("BrareNo", "OnEvent2", unitySplitsMsg);

		} else {
			List<String> unityMsgBodyList = makeUnityMsgBody(msg);

			sendUnitySplitsMessage(unityMsgHead, unityMsgBodyList);
		}
	}

	public static void UnityMessageToMain(String method, String msg) {
		UnityMessage("main", method, msg);
	}
}
