/*
 * Patterns are kept as segment arrays in the order they were added, with their kinds in a parallel
 * list. match returns the kind of the first pattern of equal length whose literal segments all
 * agree, and it leaves that pattern's wildcard segments in mVariables for getIntVar until the next
 * match. Because of this shared state, callers keep match and getIntVar together under their own
 * lock.
 */
package com.galdador.muse.data;

import java.util.ArrayList;

/**
 * Matches paths against patterns whose "*" segments match any segment; the matched segments
 * are then read with getIntVar.
 */
public class PathMatcher {
    public static final int NOT_FOUND = -1;

    private final ArrayList<String[]> mPatterns = new ArrayList<String[]>();
    private final ArrayList<Integer> mKinds = new ArrayList<Integer>();
    private final ArrayList<String> mVariables = new ArrayList<String>();

    public void add(String pattern, int kind) {
        mPatterns.add(Path.fromString(pattern).split());
        mKinds.add(kind);
    }

    public int match(Path path) {
        String[] segments = path.split();
        mVariables.clear();
        for (int i = 0; i < mPatterns.size(); i++) {
            String[] pattern = mPatterns.get(i);
            if (pattern.length != segments.length) continue;
            boolean matched = true;
            for (int j = 0; j < pattern.length && matched; j++) {
                if (pattern[j].equals("*")) {
                    mVariables.add(segments[j]);
                } else {
                    matched = pattern[j].equals(segments[j]);
                }
            }
            if (matched) return mKinds.get(i);
            // Drops the wildcards collected by a partly matching pattern before the next pattern
            // is tried.
            mVariables.clear();
        }
        return NOT_FOUND;
    }

    public int getIntVar(int index) {
        return Integer.parseInt(mVariables.get(index));
    }
}
