package com.mivorio.dev295341.app289476;

/**
 * How a screen plays its tracks. The screens only play by streaming.
 */
public enum PlayerType {
    STREAM
}
