package media.larapita.iptv.stubs;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's media decoders, which Robolectric doesn't have: an H.264 decoder that
 * hands each access unit on as its frame, and an AAC decoder that gives a frame of 16-bit stereo
 * silence for each one it gets. The host registers them, through Robolectric's shadows, before the
 * player opens; Robolectric forgets them after each test.
 */
public final class Descodificadors {

    private static final int MIDA_BUFFER = 1 << 20;
    /** Un bloc AAC són 1024 mostres; en estèreo de 16 bits, 4096 bytes. */
    private static final int BYTES_PER_BLOC = 1024 * 2 * 2;

    private Descodificadors() {}

    public static void registra() {
        // ExoPlayer guarda la llista de descodificadors d'una crida a l'altra.
        MediaCodecUtil.clearDecoderInfoCache();
        CodecProfileLevel high = new CodecProfileLevel();
        high.profile = CodecProfileLevel.AVCProfileHigh;
        high.level = CodecProfileLevel.AVCLevel4;
        afegeix("stub.video.avc", MediaFormat.MIMETYPE_VIDEO_AVC, new CodecProfileLevel[] { high },
                new int[] { CodecCapabilities.COLOR_FormatYUV420Flexible },
                (entrada, sortida) -> sortida.put(entrada));
        afegeix("stub.audio.aac", MediaFormat.MIMETYPE_AUDIO_AAC, new CodecProfileLevel[0], new int[0],
                (entrada, sortida) -> {
                    entrada.position(entrada.limit());
                    sortida.put(new byte[BYTES_PER_BLOC]);
                });
    }

    private static void afegeix(String nom, String mime, CodecProfileLevel[] nivells, int[] colors,
                                ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(nom)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(nivells)
                        .setColorFormats(colors)
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(nom, new ShadowMediaCodec.CodecConfig(MIDA_BUFFER, MIDA_BUFFER, codec));
    }
}
