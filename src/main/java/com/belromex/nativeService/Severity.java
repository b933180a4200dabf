/*
 * Log severity levels for LogService, declared from most to least severe.
 */
package com.belromex.nativeService;

public enum Severity {
	FATAL,
	ERROR,
	WARN,
	INFO,
	DEBUG,
	TRACE
}
