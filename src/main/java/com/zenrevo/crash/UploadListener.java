package com.zenrevo.crash;

public interface UploadListener {
}
