/*
 * Builds a JPEG in memory with an IPTC headline and caption and imports it through the filtered
 * directory. The test then checks the stored article's title and body and the article's export.
 */
package com.drasatia.syndication.xml.filter;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

import com.drasatia.syndication.PluginRun;

import neo.xredsys.api.Article;
import neo.xredsys.api.IOAPI;

/**
 * A JPEG image's IPTC headline and caption imported as an article, through the LegacyFilterSupport
 * around an IPTCPreFilter and the stylesheet the example configuration sets for <code>.jpg</code> files.
 */
public class IPTCPreFilterTest {
    @Rule
    public PluginRun mRun = new PluginRun();

    @Test
    public void importsTheHeadlineAndCaptionOfAnImage() throws Exception {
        // importFile returns the file where it ended up, which must be the archive.
        File archived = mRun.importFile("filtered/photo.jpg", jpeg("Fjøsnissen på tur", "Nissen går på låven"));

        assertEquals(mRun.dir("archive"), archived.getParentFile());
        // On this fresh run the imported image becomes article 1.
        Article article = IOAPI.getAPI().getObjectLoader().getArticle(1);
        assertEquals("Fjøsnissen på tur", article.getFieldValue("TITLE"));
        assertEquals("<p>Nissen går på låven</p>", article.getFieldValue("BODY"));
        mRun.awaitExport("article_photo.xml", "Fjøsnissen på tur");
    }

    /**
     * A 1x1 JPEG with an APP13 segment holding the IPTC records 2:105 (headline) and 2:120 (caption).
     */
    private static byte[] jpeg(String pHeadline, String pCaption) throws IOException {
        // Each IPTC dataset is written as the 0x1C marker, the record number 2, the dataset
        // number, a 2-byte length and then the UTF-8 value.
        ByteArrayOutputStream iptc = new ByteArrayOutputStream();
        DataOutputStream records = new DataOutputStream(iptc);
        for (Object[] record : new Object[][] {{105, pHeadline}, {120, pCaption}}) {
            byte[] value = ((String) record[1]).getBytes(StandardCharsets.UTF_8);
            records.write(new byte[] {0x1C, 2, ((Integer) record[0]).byteValue()});
            records.writeShort(value.length);
            records.write(value);
        }
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // ImageIO supplies a plain 1x1 JPEG, and the APP13 segment is spliced in after its 2-byte
        // start marker.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "jpg", image);
        byte[] plain = image.toByteArray();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(plain, 0, 2);
        out.writeShort(0xFFED);
        // The segment length counts itself (2), "Photoshop 3.0\0" (14), "8BIM" (4), the resource
        // id (2), the empty name (2), the size (4), the data, and a pad byte when the data is odd.
        // For example, 61 bytes of records give 28 + 61 + 1 = 90.
        out.writeShort(2 + 14 + 4 + 2 + 2 + 4 + iptc.size() + iptc.size() % 2);
        out.writeBytes("Photoshop 3.0\0" + "8BIM");
        out.writeShort(0x0404);
        // An empty name padded to even length is written as two zero bytes.
        out.writeShort(0);
        out.writeInt(iptc.size());
        iptc.writeTo(out);
        // Writes one zero byte when the IPTC data has odd length, matching the pad counted in the
        // segment length.
        out.write(new byte[iptc.size() % 2]);
        // The rest of the plain JPEG follows the new segment unchanged.
        out.write(plain, 2, plain.length - 2);
        return bytes.toByteArray();
    }
}
