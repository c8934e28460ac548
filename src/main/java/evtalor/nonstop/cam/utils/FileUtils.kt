package evtalor.nonstop.cam.utils

import android.content.Context
import android.net.Uri
import android.os.Environment

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Arrays

import org.joda.time.DateTime

import evtalor.nonstop.cam.helper.DraftDir

object FileUtils {


    /**
     * The leading dot hides the folder from most media scanners and file browsers.
     */
    private const val DRAFTS = ".Drafts"

    /**
     * @return [File] path of the old root directory in internal storage where album directories are placed
     */
    fun getOldRootDraftsDir(context: Context): File {
        // Internal-storage location; getRootDraftsDir uses external app-specific storage instead.
        return File(context.filesDir, "Drafts")
    }

    /**
     * @return [File] path of the root directory where album directories are placed
     */
    fun getRootDraftsDir(context: Context): File {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case File
        // treats the parent as absent and the path becomes relative.
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), DRAFTS)
        dir.mkdirs()
        return dir
    }

    /**
     * Creates a new album directory.
     * @param dirName [String]
     * @return [File] path of the created directory
     */
    fun createNewDraftDir(context: Context, dirName: String? = null): DraftDir {
        val name = dirName ?: DateTimeUtils.getFormattedDate(
            DateTime.now(),
            "yyyyMMdd_HHmmss"
        )

        val newFile = DraftDir(getRootDraftsDir(context), name)
        newFile.mkdirs()
        return newFile
    }

    /**
     * Gets files of [directory]
     * @param directory [File] must be a directory. otherwise an exception occurs
     * @param ascendingOrder [Boolean] default: true
     * @return [Array] of files of [directory]
     */
    fun getSortedFilesOfDir(directory: File, ascendingOrder: Boolean = true): Array<File> {
        if (!directory.isDirectory)
            throw (IllegalArgumentException("${directory.name} is not a directory"))

        // listFiles returns null on an I/O error, which throws here.
        val files = directory.listFiles()!!
        Arrays.sort(files) { o1, o2 ->
            if (ascendingOrder)
                // Sorts by plain String comparison of names, which is case-sensitive, so "B" comes
                // before "a".
                return@sort o1?.name?.compareTo(o2?.name ?: return@sort 0) ?: 0
            else
                return@sort o2?.name?.compareTo(o1?.name ?: return@sort 0) ?: 0
        }

        return files
    }

    /**
     * Copies absolute [fromFile] to absolute [toFile] without overwriting existing files.
     * This is a recursive process.
     * @param fromFile [Directory][File] to be copied recursively
     * @param toFile [Directory][File] to be copied to
     */
    @Throws(IOException::class)
    fun copyDirectoryRecursively(fromFile: File, toFile: File) {
        // With the default overwrite=false this throws when a target file already exists, instead
        // of skipping it.
        fromFile.copyRecursively(toFile)
    }

    /**
     * Copies [fromFile] to [toFile] without overwriting an existing file.
     * @param fromFile [File]
     * @param toFile [File]
     */
    @Throws(IOException::class)
    fun copyFile(fromFile: File, toFile: File) {
        // Throws FileAlreadyExistsException if toFile exists.
        fromFile.copyTo(toFile)
    }

    /**
     * Copies [inputStream] to [outputStream].
     * @param inputStream [InputStream]
     * @param outputStream [OutputStream]
     */
    @Throws(IOException::class)
    fun copyFile(inputStream: InputStream, outputStream: OutputStream) {
        // Neither stream is closed here; the caller owns both.
        inputStream.copyTo(outputStream)
    }

    /**
     * @param context [Context]
     * @param file [File]
     * @return [Uri] from [file] sharable using the [Intent]
     */
    fun getUriFromFile(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".provider",
            file
        )
    }

    /**
     * Deletes [fileOrDirectory] in both cases recursively.
     * @param fileOrDirectory [File]
     */
    fun deleteRecursive(fileOrDirectory: File) {
        // The Boolean result is discarded, so a partial delete goes unreported.
        fileOrDirectory.deleteRecursively()
    }
}
