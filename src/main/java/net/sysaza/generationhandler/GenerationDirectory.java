/*
 * Keeps per-client pools of scratch directories for code generation, each a cheap mirror of a
 * shared, unzipped client scaffold built from hard links, symbolic links and one real file copy.
 * Callers check a directory out with checkOutDirectory, get the application path under its src
 * tree from prepForGeneration, and return it with checkInDirectory; cleanup deletes it. Each
 * client path has one ClientData holding the scaffold location, the idle pool, every directory it
 * created and a count of running generations. Before each checkout the scaffold zip timestamp is
 * read from S3 or a configured local file. When the timestamp changed, the code waits for the
 * count to reach zero, downloads and unzips scaffold and generator again, and deletes every pooled
 * directory.
 */
package net.sysaza.generationhandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.sysaza.cloudadmin.CloudServers;
import net.sysaza.dataaccess.S3Handler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * API to work with the generation directory.
 */
public class GenerationDirectory {

    /**
     * One ClientData per client path, created on first checkout. The map object is also the lock
     * taken by directory deletion and by the shutdown hook.
     */
    private static final ConcurrentHashMap<String, ClientData> clientDataMap = new ConcurrentHashMap<>();

    static {
        // The shutdown hook deletes every generation directory of every client path; it locks
        // clientDataMap so it cannot interleave with a per-directory cleanup, which takes the
        // same lock.
        Thread t = new Thread(() -> {
            synchronized (clientDataMap) {
                for (Map.Entry<String, ClientData> entry : clientDataMap.entrySet()) {
                    ClientData data = entry.getValue();
                    data.cleanup();
                }
            }
        });
        t.setDaemon(true);
        Runtime.getRuntime().addShutdownHook(t);
    }

    /**
     * Serves both as the folder under the runtime path and as the first S3 key segment, so the
     * local scaffold lives at <runtime>/nw-client/<clientPath>, mirroring the key
     * nw-client/<clientPath>/<zip>.
     */
    private static final String NW_CLIENT = "nw-client";

    /**
     * Downloaded or copied into the scaffold directory and left there after unzipping, so each
     * generation directory also gets a hard link to it.
     */
    private static final String SCAFFOLD_ZIP = "nw-client-scaffold.zip";

    private static final String GENERATOR_ZIP = "nw-generator.zip";

    private static final String NW_GENERATOR = "nw-generator";

    /**
     * Used by checkInDirectory and cleanup to find this directory's ClientData again.
     */
    private final String clientPath;

    /**
     * The shared, unzipped scaffold that this directory mirrors; several directories link into it
     * at once.
     */
    private final Path nwClientDirectory;

    /**
     * Null once cleanup has run; getDirectory and prepForGeneration depend on it being set.
     */
    private File temporaryDirectory = null;

    /**
     * The mirror is built inside the constructor, so a constructed object always has a populated
     * directory on disk.
     */
    private GenerationDirectory(String clientPath, Path nwClientDirectory) throws NwException {
        this.clientPath = clientPath;
        this.nwClientDirectory = nwClientDirectory;
        createTemporaryDirectoryForGeneration();
    }

    /**
     * Check out an exclusive GenerationDirectory object.
     *
     * @param nwContext nwContext used for S3 bucket location.
     *
     * @return An exclusive directory object.
     *
     * @throws NwException There was an issue with the network, the S3 bucket, or the file
     *          system of the server.
     */
    public static GenerationDirectory checkOutDirectory(NwContext nwContext) throws NwException {
        String clientPath = nwContext.getZoneData().getClientPath();
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first checkouts for one
        // path share a single ClientData.
        ClientData clientData = clientDataMap.computeIfAbsent(clientPath, ClientData::new);
        // The refresh must run before checkout: when the scaffold changed it waits for running
        // generations, replaces the scaffold and discards every pooled directory, so a directory
        // handed out afterwards is built from the new contents.
        // The running count rises under the same monitor as the refresh check, so no refresh can
        // start before this checkout is counted; a failed checkout lowers the count again.
        synchronized (clientData.workingDirectoriesQueueMap) {
            // Because this runs under the monitor, every checkout for a client path waits for the
            // timestamp lookup, which goes to S3 unless a local scaffold zip is configured.
            clientData.updateScaffoldAppZipIfNeeded();
            clientData.generationStarted();
        }
        // Tells the finally block whether the count raised above must be undone.
        boolean checkedOut = false;
        try {
            // Reuses an idle pooled directory or builds a new one; building happens outside the
            // monitor.
            GenerationDirectory generationDirectory = clientData.checkoutGenerationDirectory();
            checkedOut = true;
            return generationDirectory;
        } finally {
            if (!checkedOut) {
                synchronized (clientData.workingDirectoriesQueueMap) {
                    // Undoing the count and notifying lets a refresh waiting in
                    // waitForGenerationsToComplete see zero instead of blocking on a checkout that
                    // never happened.
                    clientData.currentlyExecuting.decrementAndGet();
                    clientData.workingDirectoriesQueueMap.notifyAll();
                }
            }
        }
    }

    /**
     * Recreates srcDirectory under destDirectory recursively: subdirectories become real
     * directories, plain files become hard links to the same data, symbolic links are recreated,
     * and one named file is copied. For example, a scaffold file src/app/main.ts appears as a hard
     * link at dest/src/app/main.ts with no data copied. destDirectory must already exist and be
     * empty of these names, since every create call fails on an existing entry.
     */
    private static void copyDirectoryViaLinks(@NonNull File srcDirectory, File destDirectory)
            throws NwException, IOException {
        // listFiles returns null when the source is not a readable directory; requireNonNull turns
        // that into a NullPointerException instead of copying nothing.
        for (File sourceFile : Objects.requireNonNull(srcDirectory.listFiles())) {
            String fileName = sourceFile.getName();
            Path sourcePath = sourceFile.toPath();
            // This name is tested first, so it is always copied as real bytes even if it is a
            // link; changes written to it in this directory therefore never reach the shared
            // scaffold file, unlike the hard links below.
            if ("genapps-lazy.module.ts".equals(fileName)) {
                Files.copy(sourcePath, destDirectory.toPath().resolve(fileName));
            } else if (Files.isSymbolicLink(sourcePath)) {
                // The target text is copied unchanged, so a relative target is resolved against
                // the new location, not the scaffold.
                Files.createSymbolicLink(destDirectory.toPath().resolve(fileName),
                                    Files.readSymbolicLink(sourcePath));
            } else if (sourceFile.isDirectory()) {
                Path destChildDirectory = destDirectory.toPath().resolve(fileName);
                // mkdir returns false when the entry exists or its parent is missing; either case
                // stops the whole mirror with an error.
                if (!destChildDirectory.toFile().mkdir()) {
                    throw new NwSysGenerationException(
                            NwSysGenerationException.ErrorCode.FAILED_TO_CREATE_DIRECTORY,
                            destChildDirectory.toString());
                }
                copyDirectoryViaLinks(sourceFile, destChildDirectory.toFile());
            } else {
                // Files.createLink takes the new link first and the existing file second, and both
                // must be on the same file system.
                Files.createLink(destDirectory.toPath().resolve(fileName), sourceFile.toPath());
            }
        }
    }

    /**
     * Prepare the generation directory for the specific application generation.
     *
     * @param appFolder The folder of the application being generated.
     * @param zone The specific zone the application lives in.
     * @param tenant The tenant to get content.
     * @param lifecycle The lifecycle to target the data.
     *
     * @return The path to the generation directory to use for generation.
     * @throws NwException There was an issue with the network or S3 bucket
     *          contents or the server file system.
     */
    public String prepForGeneration(String appFolder, String zone, String tenant,
            String lifecycle) throws NwException {
        // Precondition: the directory has not been cleaned up; otherwise temporaryDirectory is
        // null here.
        Path linkPath = temporaryDirectory.toPath();
        try {
            // Paths are created under src, which is a real directory in this mirror rather than a
            // symbolic link, so new folders stay inside this generation directory and do not
            // appear in the scaffold.
            Path genLinkPath = GenerationDriver.createAppGenerationPath(
                    linkPath.resolve("src"), appFolder, zone, tenant, lifecycle);
            return genLinkPath.toString();
        } catch (IOException ex) {
            // Any IOException from building the path is reported as a file system setup error.
            throw new NwSysGenerationException(ex,
                    NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
        }
    }

    /**
     * Returns null after cleanup.
     */
    public File getDirectory() {
        return temporaryDirectory;
    }

    /**
     * Puts the directory back into the idle pool and lowers the running count; the caller must not
     * use it afterwards. When no ClientData exists for the path, nothing happens and the count is
     * not lowered.
     */
    public void checkInDirectory() {
        ClientData clientData = clientDataMap.get(clientPath);
        if (clientData != null) {
            clientData.generationComplete(this);
        }
    }

    /**
     * Deleting a hard-linked file removes only this directory's name for it, so the scaffold keeps
     * its own copy of the data.
     */
    public void cleanup() {
        if (temporaryDirectory != null) {
            try {
                // Delete your temp linked directory
                NwServerLogger.info(() -> String.format(
                        "Generation directory being deleted with scaffold-app directory %s and "
                                + "generation directory %s",
                        nwClientDirectory, temporaryDirectory));
                FileUtils.deleteDirectory(temporaryDirectory);
                temporaryDirectory = null;
                // Taken after the delete so the queues are only updated once the directory is
                // gone; directoryCleaned then drops it from both pool and registry.
                synchronized (clientDataMap) {
                    ClientData clientData = clientDataMap.get(clientPath);
                    if (clientData != null) {
                        clientData.directoryCleaned(this);
                    }
                }
            } catch (IOException e) {
                NwServerLogger.warning(() -> "Failed to delete the temporary generation directory",
                                       e);
            }
            // Also reached after a failed delete, so a later call finds null and does nothing.
            temporaryDirectory = null;
        }
    }

    private void createTemporaryDirectoryForGeneration() throws NwException {
        try {
            // Created beside the scaffold directory, in <runtime>/nw-client, rather than the
            // default temp location; the hard links made below need source and link on one file
            // system.
            temporaryDirectory = Files.createTempDirectory(nwClientDirectory.getParent(), "tmp")
                                                .toFile();
            NwServerLogger.debug(() -> String.format(
                    "New generation directory created with scaffold-app directory %s and "
                            + "generation directory %s",
                    nwClientDirectory, temporaryDirectory));
            // Create link between your linked directory and parent nw-client directory
            Path linkPath = temporaryDirectory.toPath();
            // Only top-level entries are handled here; anything nested is reached through a
            // symbolic link or through copyDirectoryViaLinks.
            for (File file : Objects.requireNonNull(nwClientDirectory.toFile().listFiles())) {
                String fileName = file.getName();
                if (file.isDirectory()) {
                    // These two trees get per-file links, so files and folders added under them
                    // stay private to this directory.
                    if ("src".equals(fileName) || "nw-client-src".equals(fileName)) {
                        // Source directories get a real subdirectory with their files linked individually.
                        File destSrcDir = linkPath.resolve(fileName).toFile();
                        if (!destSrcDir.mkdir()) {
                            throw new NwSysGenerationException(
                                    NwSysGenerationException.ErrorCode.FAILED_TO_CREATE_DIRECTORY,
                                    destSrcDir.toString());
                        }
                        copyDirectoryViaLinks(file, destSrcDir);
                    } else {
                        // Other directories, including nw-generator, are shared whole through one
                        // symbolic link; writes inside them land in the scaffold itself.
                        Files.createSymbolicLink(linkPath.resolve(fileName), file.toPath());
                    }
                } else {
                    // Top-level files, such as the scaffold zip, become hard links.
                    Files.createLink(linkPath.resolve(fileName), file.toPath());
                }
            }
        } catch (IOException ex) {
            throw new NwSysGenerationException(
                    ex, NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
        }
    }

    /**
     * Per-client-path state. workingDirectoriesQueueMap is both the idle pool and the monitor
     * guarding the running count, the refresh check and the waiting done before a refresh.
     */
    private static class ClientData {

        final String clientPath;
        /**
         * Idle directories ready to be handed out; check-in adds, checkout polls, and
         * directoryCleaned removes.
         */
        private final ConcurrentLinkedQueue<GenerationDirectory> workingDirectoriesQueueMap =
                new ConcurrentLinkedQueue<>();
        /**
         * Every directory this ClientData created, idle or checked out, so a refresh or shutdown
         * can delete them all.
         */
        private final ConcurrentLinkedQueue<GenerationDirectory> allDirectoriesQueue =
                new ConcurrentLinkedQueue<>();
        /**
         * Raised at each checkout and lowered at each check-in or failed checkout; a refresh waits
         * until it is zero.
         */
        private final AtomicInteger currentlyExecuting = new AtomicInteger(0);
        private final Path nwClientDirectory;
        /**
         * Starts null, and the fetched timestamp is never null (a missing one throws), so the
         * first checkout for a path always downloads the scaffold.
         */
        private String scaffoldZipModifiedTime = null;

        ClientData(String clientPath) {
            this.clientPath = clientPath;
            String runtimePath = NwUtilities.getRuntimePath();
            nwClientDirectory = Paths.get(runtimePath, NW_CLIENT, clientPath);
        }

        /**
         * Resolves the S3 settings in two uncached lookups: this server's details by configured
         * id, then the server named by its client-build S3 field. Each missing step throws its own
         * error code.
         */
        private static CloudServers getS3Server() throws NwException {
            CloudServers server = CloudServers.createSvrDetailsNoCache(
                    ConfigProperties.getServerId());
            if (server == null) {
                throw new NwSysGenerationException(
                        NwSysGenerationException.ErrorCode.NO_CLOUD_SERVER);
            }
            String depSvr = server.getClientBuildS3();
            if (StringUtils.isEmpty(depSvr)) {
                throw new NwSysGenerationException(
                        NwSysGenerationException.ErrorCode.INVALID_S3_CONFIGURATION);
            }
            CloudServers s3Server = CloudServers.createSvrDetailsNoCache(depSvr);
            if (s3Server == null) {
                throw new NwSysGenerationException(
                        NwSysGenerationException.ErrorCode.NO_S3_SERVER);
            }
            return s3Server;
        }

        void updateScaffoldAppZipIfNeeded() throws NwException {
            synchronized (workingDirectoriesQueueMap) {
                CloudServers s3Server = getS3Server();
                String currentModificationTime = getNwClientScaffoldModifiedTime(s3Server);
                // Plain string inequality, so any change, even to an older timestamp, triggers a
                // refresh; e.g. a stored value of null against a fetched "2020-01-01T00:00:00Z"
                // refreshes.
                if (!Objects.equals(currentModificationTime, scaffoldZipModifiedTime)) {
                    try {
                        // wait releases the monitor, including the hold taken in
                        // checkOutDirectory, so running generations can check in meanwhile.
                        waitForGenerationsToComplete();
                        nwClientScaffoldDownload();
                        // Stored only after a successful download, so a failed download is retried
                        // on the next checkout.
                        scaffoldZipModifiedTime = currentModificationTime;
                        // Existing directories are discarded after the new scaffold is unpacked;
                        // their symbolic links point into the replaced scaffold directory.
                        zipFileUpdated();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new NwSysGenerationException(ex,
                                NwSysGenerationException.ErrorCode.THREAD_INTERRUPTED);
                    }
                }
            }
        }

        void generationComplete(GenerationDirectory generationDirectory) {
            // Decremented before notifyAll is sent under the monitor, so a woken waiter always
            // reads the lowered value.
            int count = currentlyExecuting.decrementAndGet();
            NwServerLogger.debug(() -> String.format(
                    "Generation directory checked in: %s. Currently executing: %d",
                    generationDirectory.temporaryDirectory, count));
            synchronized (workingDirectoriesQueueMap) {
                // A directory whose files were already deleted is not pooled again.
                if (generationDirectory.temporaryDirectory != null) {
                    workingDirectoriesQueueMap.add(generationDirectory);
                }
                workingDirectoriesQueueMap.notifyAll();
            }
        }

        @NonNull GenerationDirectory checkoutGenerationDirectory() throws NwException {
            GenerationDirectory generationDirectory;
            synchronized (workingDirectoriesQueueMap) {
                // poll returns null on an empty pool, which leads to building a new directory.
                generationDirectory = workingDirectoriesQueueMap.poll();
            }
            if (generationDirectory != null) {
                // Lambdas may only capture effectively final locals, hence this copy and
                // newDirectory below.
                GenerationDirectory existingDirectory = generationDirectory;
                NwServerLogger.debug(() -> String.format(
                        "Generation directory checked out: %s", existingDirectory.temporaryDirectory));
            } else {
                // Built outside the monitor so slow file system work does not block check-ins or
                // other checkouts.
                generationDirectory = new GenerationDirectory(clientPath, nwClientDirectory);
                synchronized (allDirectoriesQueue) {
                    allDirectoriesQueue.add(generationDirectory);
                }
                GenerationDirectory newDirectory = generationDirectory;
                NwServerLogger.debug(() -> String.format(
                        "New generation directory created: %s", newDirectory.temporaryDirectory));
            }
            return generationDirectory;
        }

        void zipFileUpdated() {
            synchronized (allDirectoriesQueue) {
                // Each directory's cleanup removes itself from allDirectoriesQueue while cleanup
                // iterates it; ConcurrentLinkedQueue iterators are weakly consistent, so this does
                // not throw.
                cleanup();
                allDirectoriesQueue.clear();
            }
        }

        void generationStarted() {
            int count = currentlyExecuting.incrementAndGet();
            NwServerLogger.debug(() -> String.format(
                    "New generation started for client path %s. Currently executing now: %d",
                    clientPath, count));
        }

        void waitForGenerationsToComplete() throws InterruptedException {
            synchronized (workingDirectoriesQueueMap) {
                NwServerLogger.debug(() -> String.format(
                        "Waiting for generations to complete for client path %s", clientPath));
                // A loop, because a wakeup may come from a check-in that leaves the count above
                // zero, or be spurious; with two running, two check-ins are needed before it
                // exits.
                while (currentlyExecuting.get() > 0) {
                    workingDirectoriesQueueMap.wait();
                }
            }
        }

        void cleanup() {
            synchronized (allDirectoriesQueue) {
                for (GenerationDirectory generationDirectory : allDirectoriesQueue) {
                    generationDirectory.cleanup();
                }
            }
        }

        void directoryCleaned(GenerationDirectory generationDirectory) {
            synchronized (workingDirectoriesQueueMap) {
                // Removing from both queues keeps the deleted directory from being handed out
                // again or deleted twice.
                if (workingDirectoriesQueueMap.contains(generationDirectory)) {
                    workingDirectoriesQueueMap.remove(generationDirectory);
                }
                allDirectoriesQueue.remove(generationDirectory);
            }
        }

        /**
         * Synchronized on the ClientData itself, separately from the queue monitor.
         */
        private synchronized String getNwClientScaffoldModifiedTime(CloudServers s3Server)
                throws NwException {
            NwServerLogger.trace(() -> String.format(
                    "Checking scaffold zip file modified date: %s", clientPath));
            String localScaffoldZip = ConfigProperties.getLocalScaffoldZip();
            // With no local zip configured, the S3 object date for
            // nw-client/<clientPath>/nw-client-scaffold.zip is used.
            if (StringUtils.isEmpty(localScaffoldZip)) {
                Path s3Path = Paths.get(NW_CLIENT, clientPath, SCAFFOLD_ZIP);
                String lastDate = S3Handler.getObjectDate(s3Server.getAuthKey(),
                        s3Server.getAuthSecret(), s3Server.getS3Bucket(),
                        s3Server.getS3Region(), s3Path.toString());
                if (lastDate == null) {
                    NwServerLogger.error(() -> String.format(
                            "nw-client scaffold file failed to check change status: %s", s3Path));
                    throw new NwSysGenerationException(
                            NwSysGenerationException.ErrorCode.GENERATION_SOURCES_MISSING);
                }
                return lastDate;
            } else {
                try {
                    // The local file's last-modified time as a string; an unreadable or absent
                    // file is reported as missing sources.
                    return Files.readAttributes(Path.of(localScaffoldZip), BasicFileAttributes.class)
                                .lastModifiedTime().toString();
                } catch (IOException e) {
                    NwServerLogger.error(() -> String.format(
                            "local nw-client scaffold file missing: %s", localScaffoldZip));
                    throw new NwSysGenerationException(
                            NwSysGenerationException.ErrorCode.GENERATION_SOURCES_MISSING);
                }
            }
        }

        private void nwGeneratorDownload() throws NwException {
            NwServerLogger.trace(() -> String.format(
                    "nw-generator.zip download check: %s", clientPath));
            // The generator is unpacked into a subdirectory of the scaffold, so each generation
            // directory reaches it through its top-level symbolic link.
            Path nwGeneratorDirectory = nwClientDirectory.resolve(NW_GENERATOR);
            try {
                File localFile = nwGeneratorDirectory.toFile();
                if (!localFile.exists()) {
                    // Emptied or created first so files from an earlier generator zip do not
                    // survive the new unzip.
                    Files.createDirectories(nwGeneratorDirectory);
                } else {
                    FileUtils.cleanDirectory(localFile);
                }
            } catch (Exception ex) {
                NwServerLogger.error(() -> String.format(
                        "Failed to prep nw-client scaffold folder: %s, Error: %s",
                        nwClientDirectory, ex.getMessage()));
                throw new NwSysGenerationException(ex,
                        NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
            }
            CloudServers s3Server = getS3Server();
            Path s3Path = Paths.get(NW_CLIENT, clientPath, GENERATOR_ZIP);
            // Always fetched from S3, even when a local scaffold zip is configured.
            S3Handler.downloadS3Files(s3Server.getAuthKey(), s3Server.getAuthSecret(),
                    s3Server.getS3Bucket(), s3Server.getS3Region(),
                    s3Path.toString(), nwGeneratorDirectory.toString());
            try {
                // Runs the system unzip command inside the target directory with its output
                // discarded; it must be on the server's path.
                ProcessBuilder processBuilder = new ProcessBuilder("unzip", GENERATOR_ZIP)
                                                        .directory(nwGeneratorDirectory.toFile())
                                                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                                                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                Process process = processBuilder.start();
                // Blocks until unzip ends, so exitValue below is safe to read.
                process.waitFor();
                if (process.exitValue() != 0) {
                    NwServerLogger.error("Failed to uncompress nw-generator zip file - "
                                                 + "error code not 0");
                    throw new NwSysGenerationException(
                            NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
                }
                NwServerLogger.trace(() -> "nw generator zip download and uncompress complete.");
            } catch (IOException | InterruptedException ex) {
                String err = String.format(
                        "Failed to uncompress nw-generator zip file: %s", ex.getMessage());
                NwServerLogger.error(err);
                if (ex instanceof InterruptedException) {
                    // Restores the interrupt flag that waitFor cleared before rethrowing.
                    Thread.currentThread().interrupt();
                }
                throw new NwSysGenerationException(ex,
                        NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
            }
        }

        private void nwClientScaffoldDownload() throws NwException {
            NwServerLogger.trace(() -> String.format(
                    "nw-client-scaffold.zip download check: %s", clientPath));
            try {
                File localFile = nwClientDirectory.toFile();
                if (!localFile.exists()) {
                    Files.createDirectories(nwClientDirectory);
                } else {
                    // Removes the old scaffold contents; hard-linked files in existing generation
                    // directories keep their data, while their symbolic links point at the new
                    // contents until zipFileUpdated deletes them.
                    FileUtils.cleanDirectory(localFile);
                }
            } catch (Exception ex) {
                NwServerLogger.error(() -> String.format(
                        "Failed to prep nw-client scaffold folder: %s, Error: %s",
                        nwClientDirectory, ex.getMessage()));
                throw new NwSysGenerationException(ex,
                        NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
            }
            String localScaffoldZip = ConfigProperties.getLocalScaffoldZip();
            if (StringUtils.isEmpty(localScaffoldZip)) {
                NwServerLogger.trace(() -> String.format(
                        " Checking scaffold jar file modified date: %s, Local path: %s",
                        clientPath, nwClientDirectory));
                CloudServers s3Server = getS3Server();
                Path s3Path = Paths.get(NW_CLIENT, clientPath, SCAFFOLD_ZIP);
                S3Handler.downloadS3Files(s3Server.getAuthKey(), s3Server.getAuthSecret(),
                        s3Server.getS3Bucket(), s3Server.getS3Region(),
                        s3Path.toString(), nwClientDirectory.toString());
            } else {
                NwServerLogger.trace(() -> String.format(
                        "Using local scaffold zip file: %s, will copy to: %s", localScaffoldZip, clientPath));
                Path destination = nwClientDirectory.resolve(SCAFFOLD_ZIP);
                try {
                    // REPLACE_EXISTING lets the copy overwrite a zip left by an earlier run.
                    Files.copy(Path.of(localScaffoldZip), destination, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    NwServerLogger.error(() -> String.format(
                        "Failed to copy scaffold zip. Error: %s", ex.getMessage()));
                    throw new NwSysGenerationException(ex,
                        NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);

                }
            }
            try {
                ProcessBuilder processBuilder = new ProcessBuilder("unzip", SCAFFOLD_ZIP)
                                                        .directory(nwClientDirectory.toFile())
                                                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                                                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                Process process = processBuilder.start();
                process.waitFor();
                if (process.exitValue() != 0) {
                    NwServerLogger.error("Failed to uncompress nw-client scaffold jar - error code not 0");
                    throw new NwSysGenerationException(
                            NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
                }
                NwServerLogger.trace(() -> "nw-client scaffold jar download and uncompress complete.");
            } catch (IOException | InterruptedException ex) {
                String err = String.format(
                        "Failed to uncompress nw-client scaffold jar: %s", ex.getMessage());
                NwServerLogger.error(err);
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new NwSysGenerationException(ex,
                        NwSysGenerationException.ErrorCode.FILESYSTEM_SETUP_ERROR);
            }
            // The generator is fetched last because cleaning the scaffold directory above removed
            // any earlier nw-generator folder unless the scaffold zip supplies one.
            nwGeneratorDownload();
        }
    }
}
