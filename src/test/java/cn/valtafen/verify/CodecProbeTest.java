/*
 * Checks that CodecProbe.run builds its text report from the codec list that ShadowMediaCodecList
 * exposes. The first run sees no encoder at all. After one H.264 encoder with surface input at
 * 1920x1080 is registered, a size that fits is reported with the codec name and size, and an
 * 8192x8192 request ends with the unsupported marker.
 */
package cn.valtafen.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecProbeTest {
    @Test public void reportsEncodersAndWhetherTheSizeFits() {
        // No codec has been added yet, so the report is the fixed message saying there is no H.264
        // or HEVC encoder.
        assertEquals("无 H.264/HEVC 编码器", CodecProbe.run(1920, 1080));
        // Clearing the shadow list leaves only the encoder registered next for the following runs
        // to find.
        ShadowMediaCodecList.reset();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        String report = CodecProbe.run(1920, 1080);
        assertTrue(report, report.startsWith("H.264 test.avc.encoder 1920x1080"));
        assertTrue(CodecProbe.run(8192, 8192).endsWith("不支持"));
    }
}
