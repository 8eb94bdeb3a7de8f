/*
 * Converts a slash-separated glob into a case-insensitive regular expression that must match a
 * whole relative path, and tells whether a directory could still contain matches, so a directory
 * walk can skip it. Backslashes become slashes, leading slashes are dropped, and a trailing slash
 * stands for everything beneath it.
 */
package com.velsator.staticrecomp.launcher;

import java.util.Locale;
import java.util.regex.Pattern;

final class Glob {
    final String source;
    private final Pattern pattern;

    Glob(String value) {
        source = value;
        String normalized = value.replace('\\', '/');
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        if (normalized.endsWith("/")) normalized = normalized + "**";
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char character = normalized.charAt(i);
            if (character == '*' && i + 1 < normalized.length() && normalized.charAt(i + 1) == '*') {
                boolean slash = i + 2 < normalized.length() && normalized.charAt(i + 2) == '/';
                body.append(slash ? "(?:.*/)?" : ".*");
                i += slash ? 2 : 1;
            } else if (character == '*') {
                body.append("[^/]*");
            } else if (character == '?') {
                body.append("[^/]");
            } else {
                body.append(Pattern.quote(String.valueOf(character)));
            }
        }
        pattern = Pattern.compile(body.toString(),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    boolean matches(String relativePath) {
        return pattern.matcher(relativePath.replace('\\', '/')).matches();
    }

    /** Whether any path below {@code directory} could match the pattern. */
    boolean mayMatchBelow(String directory) {
        String normalized = source.replace('\\', '/').toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        if (normalized.endsWith("/")) normalized = normalized + "**";
        String[] globSegments = normalized.split("/");
        String[] dirSegments = directory.toLowerCase(Locale.ROOT).split("/");
        for (int i = 0; i < dirSegments.length; i++) {
            if (i >= globSegments.length) return false;
            // A segment with ** can span any depth, so something below may always match.
            if (globSegments[i].contains("**")) return true;
            if (!new Glob(globSegments[i]).matches(dirSegments[i])) return false;
        }
        return true;
    }
}
