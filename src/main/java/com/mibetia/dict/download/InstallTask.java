package com.mibetia.dict.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the zip at the target path into its own folder, replacing the files it holds (each one
 * moved into place only when complete), then deletes the zip.
 */
public class InstallTask extends DownloadTask {

    @Override
    protected void execute() throws IOException {
        File zip = new File(targetPath);
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the entry's file name counts, so nothing lands outside the folder.
                File target = new File(zip.getParentFile(), new File(entry.getName()).getName());
                // The entry is written under a .part name first, so a failed copy never leaves a
                // half-written file under the real name.
                File temp = new File(target.getPath() + ".part");
                OutputStream out = new FileOutputStream(temp);
                try {
                    copy(in, out, -1);
                } finally {
                    out.close();
                }
                // On failure the partial file is removed and the exception skips the zip delete,
                // so the install can run again.
                if (!temp.renameTo(target)) {
                    temp.delete();
                    throw new IOException("Cannot move " + temp + " to " + target);
                }
            }
        } finally {
            in.close();
        }
        // Reached only when every entry was moved into place.
        zip.delete();
    }
}
