// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.common;

import java.util.List;

public final class Tracks {
    private final List<Group> groups;

    public Tracks(List<Group> groups) { this.groups = groups; }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup group;
        private final int selected;

        /** selected: the index of the one selected track. */
        public Group(TrackGroup group, int selected) {
            this.group = group;
            this.length = group.length();
            this.selected = selected;
        }

        public int getType() { return group.type; }

        /**
         * Always true here; media3 answers from the support level recorded for each track.
         */
        public boolean isTrackSupported(int index) { return true; }

        public boolean isTrackSelected(int index) { return index == selected; }

        public Format getTrackFormat(int index) { return group.getFormat(index); }

        public TrackGroup getMediaTrackGroup() { return group; }
    }
}
