package com.brareno.ui.activity.login;

/**
 * The Google Play Games sign-in screen under the name that loginByGamePlayId_DMQ starts.
 */
public class GamePlayLogin_DMQ extends GamePlayLogin {
}
