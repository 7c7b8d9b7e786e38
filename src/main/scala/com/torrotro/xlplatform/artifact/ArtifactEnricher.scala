/*
 * Prepares a deployment artifact before use. A source artifact with no real or resolved file has
 * its file downloaded into the work directory, then gets a SHA-1 checksum and, if requested, a
 * placeholder scan. One that already has a file only gets the scan. Any other artifact is left
 * unchanged. The checksum must come after the download, since it is computed by reading the
 * attached file.
 */
package com.torrotro.xlplatform.artifact

import java.io.{IOException, InputStream}
import java.security.{DigestInputStream, MessageDigest}
import java.util.function.Supplier
import com.torrotro.deployit.booter.local.utils.Closeables.closeQuietly
import com.torrotro.deployit.booter.local.utils.Strings
import com.torrotro.deployit.engine.replacer.Placeholders
import com.torrotro.deployit.exception.RuntimeIOException
import com.torrotro.deployit.io.ArtifactFileUtils.hasRealOrResolvedFile
import com.torrotro.deployit.io.Exploder.calculateCheckSum
import com.torrotro.deployit.plugin.api.udm.artifact.{Artifact, FolderArtifact, SourceArtifact}
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.deployit.service.replacement.{MustachePlaceholderScanner, PlaceholderScanningFailedException}
import com.torrotro.deployit.util.{DevNull, JavaCryptoUtils}
import com.torrotro.overthere.util.OverthereUtils.write

@deprecated
class ArtifactEnricher(artifact: Artifact, workDir: WorkDir) {

  def enrich() {
    enrichArtifact()
  }

  private[artifact] def enrichArtifact() {
    artifact match {
      case sourceArtifact: SourceArtifact =>
        // Only the download branch computes a checksum; artifacts that already have a file keep
        // whatever checksum they carry.
        if (!hasRealOrResolvedFile(sourceArtifact)) {
          sourceArtifact.setFile(ExternalArtifactDownloader.downloadResolvedFile(sourceArtifact, workDir))
          setChecksum(sourceArtifact)
          if (Placeholders.shouldScanPlaceholders(sourceArtifact)) {
            doScanPlaceholders(sourceArtifact)
          }
        }
        else if (Placeholders.shouldScanPlaceholders(sourceArtifact)) {
          doScanPlaceholders(sourceArtifact)
        }
      case _ => //do nothing
    }
  }

  private def doScanPlaceholders(sourceArtifact: SourceArtifact) {
    try {
      Placeholders.scanPlaceholders(sourceArtifact, new MustachePlaceholderScanner())
    }
    catch {
      // Any runtime failure from scanning is rethrown with the artifact id attached.
      case re: RuntimeException => PlaceholderScanningFailedException.throwException(sourceArtifact.getId, re)
    }
  }

  def setChecksum(item: SourceArtifact) {
    val sha1: MessageDigest = JavaCryptoUtils.getSha1
    if (item != null) {
      // A non-blank existing checksum is never overwritten, and an artifact without the property
      // is skipped.
      if (item.hasProperty("checksum") && Strings.isBlank(item.getProperty("checksum").asInstanceOf[String])) {
        try {
          item match {
            case folder: FolderArtifact =>
              // Passing a supplier lets the checksum helper open the folder's stream itself.
              calculateCheckSum(new Supplier[InputStream] {
                override def get(): InputStream = folder.getFile.getInputStream
              }, sha1)
            case _ =>
              val dataInput: DigestInputStream = new DigestInputStream(item.getFile.getInputStream, sha1)
              try {
                // Copying into a discard sink drains the stream, so every byte passes through the
                // digest.
                write(dataInput, new DevNull)
              }
              finally {
                closeQuietly(dataInput)
              }

          }
        }
        catch {
          case e: IOException => throw new RuntimeIOException("Could not calculate checksum for the artifact.", e)
        }
        // Reached only after reading finishes without an IOException, so a failed read leaves the
        // property blank.
        item.setProperty("checksum", JavaCryptoUtils.digest(sha1))
      }
    }
  }

}
