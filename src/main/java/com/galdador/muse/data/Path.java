/*
 * An immutable linked list of segments in which each node points to its parent, so children share
 * their ancestors. split walks the chain to rebuild the segment array, and toString joins that
 * array back with slashes.
 */
package com.galdador.muse.data;

/**
 * Names a media object as "/source/..." segments, e.g. "/private/image/item/3".
 */
public class Path {
    private final Path mParent;
    private final String mSegment;

    private Path(Path parent, String segment) {
        mParent = parent;
        mSegment = segment;
    }

    public static Path fromString(String s) {
        Path path = null;
        // Empty pieces from leading, doubled or trailing slashes are skipped, so "//a//b/" gives
        // the same path as "/a/b".
        for (String segment : s.split("/")) {
            if (!segment.isEmpty()) path = new Path(path, segment);
        }
        if (path == null) throw new IllegalArgumentException("empty path: " + s);
        return path;
    }

    public Path getChild(String segment) {
        return new Path(this, segment);
    }

    public Path getChild(long id) {
        return getChild(String.valueOf(id));
    }

    public String[] split() {
        int n = 0;
        // The first pass counts the depth; the second fills the array from the end, because the
        // chain runs from leaf to root.
        for (Path p = this; p != null; p = p.mParent) n++;
        String[] segments = new String[n];
        for (Path p = this; p != null; p = p.mParent) segments[--n] = p.mSegment;
        return segments;
    }

    /** The first segment, which names the source. */
    public String getPrefix() {
        return split()[0];
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : split()) sb.append('/').append(segment);
        return sb.toString();
    }
}
