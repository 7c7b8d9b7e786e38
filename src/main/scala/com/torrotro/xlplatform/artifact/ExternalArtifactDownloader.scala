/*
 * Copies the file at an artifact's file URI into the work folder and returns the new file. Both
 * streams are closed on success and on failure, and any IOException is rethrown as a
 * RuntimeIOException naming the URI and the artifact id.
 */
package com.torrotro.xlplatform.artifact

import java.io.IOException
import java.net.URL
import com.torrotro.deployit.booter.local.utils.Closeables.closeQuietly
import com.torrotro.deployit.exception.RuntimeIOException
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact
import com.torrotro.deployit.repository.WorkDir
import com.torrotro.overthere.OverthereFile
import com.torrotro.overthere.util.OverthereUtils.write

object ExternalArtifactDownloader {

  /**
   * Copies the file at the artifact's file URI into a new file of the work folder, named after the
   * URI's last segment.
   */
  def downloadResolvedFile(artifact: SourceArtifact, workDir: WorkDir): OverthereFile = {
    val uri = artifact.getProperty(SourceArtifact.FILE_URI).asInstanceOf[String]
    try {
      val url = new URL(uri)
      // The new file takes the text after the last '/' of the URL path, so a path of /tmp/app.txt
      // gives app.txt.
      val file = workDir.newFile(url.getPath.substring(url.getPath.lastIndexOf('/') + 1))
      val in = url.openStream()
      try {
        val out = file.getOutputStream
        try write(in, out) finally closeQuietly(out)
      } finally closeQuietly(in)
      file
    } catch {
      // MalformedURLException is an IOException, so a URI that cannot be parsed is wrapped in the
      // same way.
      case e: IOException => throw new RuntimeIOException(s"Could not download [$uri] for artifact [${artifact.getId}]", e)
    }
  }
}
