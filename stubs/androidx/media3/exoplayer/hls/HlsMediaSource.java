// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
// Playlists are parsed by open-m3u8.
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.ParsingMode;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.MasterPlaylist;
import com.iheartradio.m3u8.data.MediaData;
import com.iheartradio.m3u8.data.MediaPlaylist;
import com.iheartradio.m3u8.data.MediaType;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.StreamInfo;
import com.iheartradio.m3u8.data.TrackData;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    public final MediaItem mediaItem;
    private final DataSource.Factory dataSourceFactory;

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** What one load of the playlists gives. */
    public static final class Loaded {
        /** The first variant's format; null when the URI names a media playlist. */
        public Format video;
        /** One group with a track per EXT-X-MEDIA:TYPE=AUDIO; null when there is none. */
        public TrackGroup audio;
        public int defaultAudio;
        /** Sum of the media playlist's EXTINF: the duration, or the live window. */
        public long durationMs;
        public boolean live;
    }

    /** Loads the playlists on the calling thread; every request goes through the factory. */
    public Loaded load() throws Exception {
        Loaded out = new Loaded();
        Uri uri = mediaItem.uri;
        Playlist playlist = parse(uri);
        if (playlist.hasMasterPlaylist()) {
            MasterPlaylist master = playlist.getMasterPlaylist();
            // Only the first variant is read and played, while media3 keeps every variant and
            // switches between them.
            StreamInfo info = master.getPlaylists().get(0).getStreamInfo();
            String mime = null;
            // Only avc1, hvc1 and hev1 give a mime type, and the last match wins:
            // "avc1.64001f,mp4a.40.2" gives H.264, and any other codec leaves it null.
            for (String codec : info.hasCodecs() ? info.getCodecs() : List.<String>of()) {
                if (codec.startsWith("avc1")) mime = MimeTypes.VIDEO_H264;
                if (codec.startsWith("hvc1") || codec.startsWith("hev1")) {
                    mime = MimeTypes.VIDEO_H265;
                }
            }
            out.video = new Format(mime, info.getBandwidth(),
                    info.hasResolution() ? info.getResolution().width : 0,
                    info.hasResolution() ? info.getResolution().height : 0,
                    info.hasFrameRate() ? info.getFrameRate() : 0f, null, null);
            List<Format> audio = new ArrayList<>();
            for (MediaData media : master.getMediaData()) {
                if (media.getType() != MediaType.AUDIO) continue;
                if (media.isDefault()) out.defaultAudio = audio.size();
                audio.add(new Format(null, 0, 0, 0, 0f,
                        media.hasLanguage() ? media.getLanguage() : null, media.getName()));
            }
            if (!audio.isEmpty()) {
                out.audio = new TrackGroup(C.TRACK_TYPE_AUDIO, audio.toArray(new Format[0]));
            }
            uri = Uri.parse(URI.create(uri.toString())
                    .resolve(master.getPlaylists().get(0).getUri()).toString());
            playlist = parse(uri);
        }
        if (!playlist.hasMediaPlaylist()) throw new IllegalStateException("No media playlist");
        MediaPlaylist media = playlist.getMediaPlaylist();
        for (TrackData track : media.getTracks()) {
            // Each EXTINF is rounded to whole milliseconds, so 6.006 s gives 6 006 ms, where
            // media3 keeps microseconds.
            out.durationMs += Math.round(track.getTrackInfo().duration * 1000.0);
        }
        out.live = media.isOngoing();
        return out;
    }

    private Playlist parse(Uri uri) throws Exception {
        try (InputStream in = dataSourceFactory.createDataSource().open(new DataSpec(uri))) {
            return new PlaylistParser(in, com.iheartradio.m3u8.Format.EXT_M3U, Encoding.UTF_8,
                    ParsingMode.LENIENT).parse();
        }
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Ignored: no segments are ever loaded here.
         */
        public Factory setAllowChunklessPreparation(boolean allow) { return this; }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory);
        }
    }
}
