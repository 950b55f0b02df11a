package com.brareno.core.model;

public enum SnsService {
    guest, googleplay
}
