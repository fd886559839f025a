/*
 * Pins the two string helpers behind the box commands: MimeTypes picks a type from the extension,
 * and FileNameEncoder percent-encodes a path.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIME type and path encoding of the "Open <path> <mime>" and "copyfile <path>" messages. */
public class FilesMimeEncodeTest {

    @Test
    public void mimeTypeIsOneTokenByExtensionInAnyCase() {
        assertEquals("audio/mpeg", MimeTypes.getMimeType("/sdcard/Music/a.MP3"));
        assertEquals("video/mp4", MimeTypes.getMimeType("/sdcard/a.b/clip.mp4"));
        assertEquals("image/jpeg", MimeTypes.getMimeType("photo.jpeg"));
        assertEquals("application/pdf", MimeTypes.getMimeType("/x/report.pdf"));
        assertEquals("*/*", MimeTypes.getMimeType("/sdcard/a.b/noext"));
        assertEquals("*/*", MimeTypes.getMimeType("/sdcard/file.unknownext"));
    }

    @Test
    public void pathEncodingKeepsSlashesAndUnreservedBytes() {
        // Non-ASCII characters become their UTF-8 bytes, é as %C3%A9, while -, _, ., ~ and / are
        // kept.
        assertEquals("/sdcard/My%20Music/%C3%A9t%C3%A9-1_a.b~.mp3",
                FileNameEncoder.encode("/sdcard/My Music/été-1_a.b~.mp3"));
        // Reserved characters are encoded, % included, so %25 decodes back to a literal %.
        assertEquals("/a%25b%2Bc%23%26%3F", FileNameEncoder.encode("/a%b+c#&?"));
    }
}
