/*
 * Tests for ArtifactEnricher. Most tests point an artifact's file URI at a file in a JUnit
 * temporary folder, enrich it against a "work" subfolder, and then check the downloaded copy and
 * the checksum and placeholder properties. The cases are a plain file, a checksum that is already
 * set with scanning turned off, a zipped folder, an artifact that already holds a file, and a
 * failed scan.
 */
package com.torrotro.xlplatform.artifact

import java.io.{File, FileOutputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.security.MessageDigest
import java.util
import java.util.zip.{ZipEntry, ZipOutputStream}

import com.torrotro.deployit.plugin.api.udm.artifact.{Artifact, FolderArtifact, SourceArtifact}
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.deployit.service.replacement.PlaceholderScanningFailedException
import com.torrotro.overthere.OverthereFile
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter

class ArtifactEnricherTest {
  // JUnit requires a rule on a public field or getter, and a Scala val compiles to a private
  // field, so the annotation is moved onto the generated getter.
  @(Rule @getter)
  val folder = new TemporaryFolder()

  private def workFolder = new File(folder.getRoot, "work")

  private def sourceFile(name: String, text: String): File = {
    val file = folder.newFile(name)
    Files.write(file.toPath, text.getBytes(UTF_8))
    file
  }

  private def withUri[A <: SourceArtifact](artifact: A, file: File): A = {
    artifact.setProperty(SourceArtifact.FILE_URI, file.toURI.toString)
    artifact
  }

  private def enrich(artifact: Artifact): Unit = {
    // TemporaryFolder creates only its root, so the work subfolder is made before each enrich
    // call.
    workFolder.mkdirs()
    new ArtifactEnricher(artifact, new WorkDir(workFolder)).enrich()
  }

  /**
   * Returns lowercase hex, two digits per byte, of one SHA-1 taken over all the arrays in order,
   * as if they had been concatenated.
   */
  private def sha1(bytes: Array[Byte]*): String = {
    val md = MessageDigest.getInstance("SHA-1")
    bytes.foreach(b => md.update(b))
    md.digest().map("%02x".format(_)).mkString
  }

  /**
   * Java Set equality compares contents, so a sorted TreeSet still equals whatever set the
   * enricher stores.
   */
  private def placeholders(names: String*) = new util.TreeSet[String](util.Arrays.asList(names: _*))

  @Test
  def downloadsChecksumsAndScansASourceArtifact(): Unit = {
    val text = "Hello {{name}}, {{ greeting }} {{name}}"
    val artifact = withUri(new SourceArtifact("Applications/app/1.0/file"), sourceFile("app.txt", text))
    enrich(artifact)

    val downloaded = new File(workFolder, "app.txt")
    assertEquals(downloaded.getPath, artifact.getFile.toString)
    assertEquals(text, new String(Files.readAllBytes(downloaded.toPath), UTF_8))
    assertEquals(sha1(text.getBytes(UTF_8)), artifact.getProperty(SourceArtifact.CHECKSUM))
    // "name" appears twice and " greeting " is padded with spaces, yet only two trimmed names are
    // expected.
    assertEquals(placeholders("greeting", "name"), artifact.getProperty(SourceArtifact.PLACEHOLDERS))
  }

  @Test
  def keepsAChecksumAlreadySetAndLeavesScanningOffWhenAsked(): Unit = {
    val artifact = withUri(new SourceArtifact("file"), sourceFile("app.txt", "{{name}}"))
    artifact.setProperty(SourceArtifact.CHECKSUM, "abc")
    artifact.setProperty(SourceArtifact.SCAN_PLACEHOLDERS, false)
    enrich(artifact)
    assertEquals("abc", artifact.getProperty(SourceArtifact.CHECKSUM))
    assertNull(artifact.getProperty(SourceArtifact.PLACEHOLDERS))
  }

  @Test
  def checksumsAFolderOverItsArchiveEntries(): Unit = {
    val archive = folder.newFile("folder.zip")
    val zip = new ZipOutputStream(new FileOutputStream(archive))
    zip.putNextEntry(new ZipEntry("conf/a.txt"))
    zip.write("port={{port}}".getBytes(UTF_8))
    zip.close()
    val artifact = withUri(new FolderArtifact("folder"), archive)
    enrich(artifact)
    // The expected folder checksum is taken over the entry name followed by that entry's bytes.
    assertEquals(sha1("conf/a.txt".getBytes(UTF_8), "port={{port}}".getBytes(UTF_8)), artifact.getProperty(SourceArtifact.CHECKSUM))
    assertEquals(placeholders("port"), artifact.getProperty(SourceArtifact.PLACEHOLDERS))
  }

  @Test
  def anArtifactWithAFileIsOnlyScanned(): Unit = {
    val artifact = new SourceArtifact("file")
    artifact.setFile(new OverthereFile(sourceFile("app.txt", "{{name}}")))
    enrich(artifact)
    enrich(new Artifact("plain"))
    // Neither call downloads anything, because the first artifact already has a file and the plain
    // Artifact has no file URI.
    assertEquals(0, workFolder.list().length)
    assertNull(artifact.getProperty(SourceArtifact.CHECKSUM))
    assertEquals(placeholders("name"), artifact.getProperty(SourceArtifact.PLACEHOLDERS))
  }

  @Test
  def aFailedScanNamesTheArtifact(): Unit = {
    // The unclosed "{{name" is what makes the placeholder scan fail.
    val artifact = withUri(new SourceArtifact("Applications/broken"), sourceFile("broken.txt", "{{name"))
    try {
      enrich(artifact)
      fail("the scan did not fail")
    } catch {
      case e: PlaceholderScanningFailedException => assertTrue(e.getMessage.contains("Applications/broken"))
    }
  }
}
