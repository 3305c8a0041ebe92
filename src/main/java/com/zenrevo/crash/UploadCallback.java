package com.zenrevo.crash;

public interface UploadCallback {
}
