/*
 * Extracts a zip archive into a folder by turning each entry into a separate task on the shared
 * executor, then blocks the caller until every entry task has finished. unzip lists the entries,
 * sizes a CountDownLatch to the entry count and hands a TaskCreator to the executor. Each created
 * task calls extractZipEntry and counts the latch down in a finally block. The ZipFile stays open
 * until the latch is released, because every task reads from it.
 */
package com.peltetia.qtest.migrate.common.component;

import com.google.common.collect.Iterables;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

/**
 * Implementation extract zip contents to destination folder.
 */
@Component
public class ZipFileExtractor {

    private static final Logger log = LogUtil.getLogger();

    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    /**
     * Extract contents of zip file to destination folder.
     *
     * @param src
     * @param destPath
     *
     * @throws IOException
     * @throws InterruptedException
     */
    public void unzip(final String src, final String destPath) throws IOException, InterruptedException {
        final File srcFile = new File(src);

        log.info("Extract file {} to {}", srcFile, destPath);

        StopWatch sw = new StopWatch();
        sw.start();

        // Creates the destination folder and any missing parents; this succeeds when the folder
        // already exists.
        Files.createDirectories(Paths.get(destPath));

        try (ZipFile zipFile = new ZipFile(srcFile)) {

            // The entries are copied into a list so they can be counted and then iterated again by
            // the executor.
            Enumeration<ZipEntry> enumeration = (Enumeration<ZipEntry>) zipFile.entries();
            Iterable<ZipEntry> zipEntries = Collections.list(enumeration);

            // One count per entry. For an empty archive the count is zero, and await below returns
            // at once.
            CountDownLatch doneSignal = new CountDownLatch(Iterables.size(zipEntries));

            TaskCreator<ZipEntry> taskCreator = new TaskCreator<ZipEntry>() {
                @Override
                public Task create(ZipEntry zipEntry) {
                    // Every entry task shares the same open ZipFile, destination path and latch.
                    return createExtractZipEntryTask(destPath, zipFile, zipEntry, doneSignal);
                }
            };

            String name = "Extract file " + srcFile + " to " + destPath;
            ExecuteRequest executeRequest = new ExecuteRequest().setName(name)
                    .setSize(Iterables.size(zipEntries))
                    .setTaskCreator(taskCreator);

            // The entry tasks run on executor threads; unzip itself extracts nothing.
            taskExecutorTemplate.executeAsync(executeRequest, zipEntries);

            // Waits until every entry task has counted down. It must stay inside the try block,
            // because leaving the block closes the ZipFile while tasks may still be reading from
            // it.
            doneSignal.await();

            sw.stop();
            log.info("End unzip, total time: {}", sw.getTotalTimeSeconds());
        }
    }

    /**
     * Create task that will extract zip entry
     *
     * @param extractPath - destination path
     * @param zipFile - the zip file containing the entry
     * @param entry - the {@link ZipEntry} to be extracted
     * @param doneSignal
     * @return task
     */
    private Task createExtractZipEntryTask(final String extractPath, final ZipFile zipFile, final ZipEntry entry,
                                           final CountDownLatch doneSignal) {
        return new Task() {
            private final String TASK_NAME = "Extract entry " + entry;

            @Override
            public String name() {
                return TASK_NAME;
            }

            @Override
            public void execute() throws Exception {
                try {
                    extractZipEntry(extractPath, zipFile, entry);
                } finally {
                    // Because the count-down is in a finally block, an entry that fails still
                    // releases its share of the latch, so unzip does not wait on that entry
                    // forever.
                    doneSignal.countDown();
                }
            }
        };
    }

    /**
     * Extract each entry to destination folder. Create necessary directories.
     *
     * @param extractPath -  destination path for extracted file
     * @param zipFile
     * @param entry
     *
     * @throws IOException
     */
    private void extractZipEntry(final String extractPath, final ZipFile zipFile, final ZipEntry entry) throws IOException {
        log.debug("Extract entry {} from {} to {}", entry, zipFile.getName(), extractPath);
        String currentEntry = entry.getName();

        // Entry names may contain subfolders; for example, "docs/a.txt" resolves to docs/a.txt
        // under the destination.
        File destinationPath = new File(extractPath, currentEntry);

        // reject entries that would be written outside the destination folder
        String canonicalExtractPath = new File(extractPath).getCanonicalPath() + File.separator;
        // The trailing separator makes the prefix check match the exact folder. With destination
        // /tmp/out, an entry that resolves to /tmp/out/x passes, while /tmp/out2/x fails. An entry
        // such as "../x" resolves outside the folder and is rejected.
        if (!destinationPath.getCanonicalPath().startsWith(canonicalExtractPath)) {
            throw new IOException("Entry is outside of the target dir: " + currentEntry);
        }

        // This runs for every entry, directories included, and several tasks may run it at once;
        // its result is ignored, so a folder that another task has already made causes no error.
        destinationPath.getParentFile().mkdirs(); // create the parent directory structure if needed

        // A directory entry has no content to copy. Its parents were made above, and the folder
        // itself is created as the parent of any file entry inside it.
        if (entry.isDirectory()) {
            return;
        }

        // Opens the entry's content from the shared ZipFile. The FileOutputStream replaces any
        // existing file at that path, and writes go through a 1024-byte buffer.
        try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry))) {

            try (FileOutputStream fos = new FileOutputStream(destinationPath)) {

                try (BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);) {
                    log.debug("Extracting file {}", destinationPath);
                    IOUtils.copy(bis, bos);
                    IOUtils.closeQuietly(bis);
                }
            }
        }
    }

}
