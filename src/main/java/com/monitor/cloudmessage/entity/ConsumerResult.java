package com.monitor.cloudmessage.entity;

/**
 * What a callback reports after it handled a cloud message, through ConsumerResultProvider.
 */
public class ConsumerResult {
}
