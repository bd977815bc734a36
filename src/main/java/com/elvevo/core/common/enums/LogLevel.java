package com.elvevo.core.common.enums;

/**
 * Log levels, from the least to the most detailed. A message is passed on when its level is at or below the level set.
 */
public enum LogLevel {
    LEVEL_ERROR, LEVEL_INFO, LEVEL_FULL
}
