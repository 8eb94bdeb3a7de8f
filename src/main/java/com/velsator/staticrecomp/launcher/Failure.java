/*
 * Represents launcher failures as an IOException with a numeric code, an optional detail and
 * optional required and available byte counts. of turns any throwable into one. An existing
 * Failure is returned unchanged. Messages naming no space become FULL, and permission or read-only
 * messages become READ_ONLY. Everything else becomes IO, with the message or, if there is none,
 * the throwable's text.
 */
package com.velsator.staticrecomp.launcher;

import java.io.IOException;

/**
 * Typed launcher failure with a code and optional detail. Other exceptions are mapped to a code
 * by {@link #of(Throwable)}.
 */
final class Failure extends IOException {
  final int code;
  final String detail;
  final long required;
  final long available;

  /**
   * -1 marks required and available as unknown.
   */
  Failure(int code, String detail) { this(code, detail, -1, -1); }
  Failure(int code, String detail, long required, long available) {
    // For example, code 13 with detail "/x" gives "launcher failure 13: /x".
    super("launcher failure " + code + (detail != null ? ": " + detail : ""));
    this.code = code;
    this.detail = detail;
    this.required = required;
    this.available = available;
  }

  static final int NOT_ZIP = 1;
  static final int SPLIT = 2;
  static final int NOT_FOUND = 3;
  static final int UNSAFE = 4;
  static final int METHOD = 5;
  static final int ENCRYPTED = 6;
  static final int CORRUPT = 7;
  static final int FULL = 8;
  static final int READ_ONLY = 9;
  static final int IO = 10;
  static final int CANCELLED = 11;
  static final int REMOTE = 12;
  static final int CHANGED = 13;
  static final int MD5_MISMATCH = 14;

  static Failure of(Throwable cause) {
    if (cause instanceof Failure) return (Failure) cause;
    String message = cause.getMessage();
    // The space check comes first, so a message matching both kinds becomes FULL, and FULL keeps
    // no detail.
    if (message != null && (message.contains("ENOSPC") || message.contains("No space left")))
      return new Failure(FULL, null);
    if (message != null && (message.contains("EACCES") || message.contains("EROFS") ||
        message.contains("Permission denied"))) return new Failure(READ_ONLY, message);
    return new Failure(IO, message != null ? message : cause.toString());
  }
}
