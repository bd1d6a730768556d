// Stand-in for media3, which no reachable registry serves: it decodes and shows no media.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {

    /** The device's decoders for the mime type, in the order MediaCodecList gives. */
    MediaCodecSelector DEFAULT = (mimeType, secure, tunneling) -> {
        // The secure and tunneling flags are ignored, though media3's DEFAULT honors them.
        List<MediaCodecInfo> out = new ArrayList<>();
        for (android.media.MediaCodecInfo info
                : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) out.add(new MediaCodecInfo(info.getName()));
            }
        }
        return out;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
                                         boolean requiresTunnelingDecoder);
}
