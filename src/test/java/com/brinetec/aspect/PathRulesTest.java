/*
 * Checks how MainActivity turns handed-over URIs and names into paths and formats. One test gives
 * fixed strings to getExtension and, through reflection, to MimeTypes.isAudioExtension. The other
 * starts the activity, lists two authorities as document providers in the shadow package manager,
 * and then maps a table of content and file URIs to the paths it expects from getFilePath.
 */
package com.brinetec.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The rules that turn what a picker or another app hands over into a path and a format. */
public class PathRulesTest extends Host {
    @Test
    public void extensionComesFromTheLastSegmentAndMustBeAudio() {
        // Dots in a folder name don't count, and the case of the extension is kept.
        assertEquals("MP3", MainActivity.PathUtils.getExtension("/a.b/song%20x.MP3"));
        assertEquals("", MainActivity.PathUtils.getExtension("/a.b/song"));
        // A malformed escape such as %zz gives an empty result rather than an exception, and so
        // does null.
        assertEquals("", MainActivity.PathUtils.getExtension("/a/b%zz.wav"));
        assertEquals("", MainActivity.PathUtils.getExtension(null));
        assertTrue(isAudio("FLAC"));
        assertFalse(isAudio("xyz"));
        assertFalse(isAudio(null));
    }

    private static boolean isAudio(String extension) {
        // ClassParameter gives String as the declared type, so the method is found even when the
        // argument is null.
        return ReflectionHelpers.callStaticMethod(MainActivity.MimeTypes.class, "isAudioExtension",
                ReflectionHelpers.ClassParameter.from(String.class, extension));
    }

    @Test
    public void documentContentAndFileUrisGiveTheirPaths() throws Exception {
        MainActivity a = start(launcher()).get();
        // Both authorities are listed as document providers, which the document cases in the table
        // depend on.
        for (String authority : new String[]{"com.android.externalstorage.documents", "com.android.providers.downloads.documents"}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }
        String storage = Environment.getExternalStorageDirectory().getPath();
        // Each pair is a URI and the expected path. Primary volumes map under the external storage
        // directory, other volume ids under /storage, a raw download id to its own path, and other
        // content URIs by their path segments.
        String[][] cases = {
                {"content://com.android.externalstorage.documents/document/primary%3AMusic%2Fa.mp3", storage + "/Music/a.mp3"},
                {"content://com.android.externalstorage.documents/document/secondaryABCD%3Ax.wav", "/storage/ABCD/x.wav"},
                {"content://com.android.externalstorage.documents/document/1234-5678%3Ax.wav", "/storage/1234-5678/x.wav"},
                {"content://es.fileexplorer.filebrowser.ezfilemanager.externalstorage.documents/document/primary%3Ab.wav", storage + "/b.wav"},
                {"content://com.android.providers.downloads.documents/document/raw%3A%2Fsdcard%2Fd.wav", "/sdcard/d.wav"},
                {"content://com.android.providers.downloads.documents/document/msf%3Ad.wav", storage + "/d.wav"},
                {"content://com.example/external_files/root/Music/a.mp3", "/storage/emulated/0/root/Music/a.mp3"},
                {"content://com.example/root/x/a.mp3", "/x/a.mp3"},
                {"content://com.maxmpz.audioplayer.data.GenericFileProvider/storage/storage/x.wav", "/storage/x.wav"},
                {"file:///sdcard/a%20b.wav", "/sdcard/a b.wav"},
        };
        for (String[] c : cases)
            assertEquals(c[0], c[1], a.getFilePath(Uri.parse(c[0])));
        // This authority followed by a bare file name gives no path.
        assertNull(a.getFilePath(Uri.parse("content://com.maxmpz.audioplayer.data.GenericFileProvider/x.wav")));
    }
}
