/*
 * Static helpers for installer actions: they write timestamped log lines, dump the installer
 * variables, install a license and keep a dated copy, delete `.daticalosgi` directories under
 * every user home, run the product's `-initialize` command, and clear a p2 lock property in the
 * newest profile. Every step reports through `log`, which writes to both the log file and stdout.
 * External commands go through `execute`, which waits for the process and then logs its output.
 * `error` logs and then ends the JVM with status 1, so any check that calls it stops the whole
 * installer at that point.
 */
package com.dradedex.izpack.custom.actions

import com.izforge.izpack.api.data.InstallData

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

class CustomGroovyActionUtil {

    /**
     * Each entry gets a `yyyyMMdd-HHmmss` stamp, which has one-second resolution, and is appended
     * to the file. The stamp is not added to the console copy.
     */
    static def log(File logFile, String message) {
        def rightNow = new Date()
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss")
        def timeStamp = formatter.format(rightNow)
        logFile.append("${timeStamp} : ${message}\n")
        println message
    }

    static def logInstallerVariables(File logFile, InstallData installData) {
        log(logFile, "Installer Variables:")
        def variables = installData.getVariables()
        // The variables are exposed as `Properties`, and Groovy's `sort` with a comparator returns
        // a new map in key order. Keys compare as strings, so uppercase names such as
        // `INSTALL_PATH` come before lowercase ones.
        def sorted = variables.getProperties().sort { a, b -> a.key <=> b.key }
        sorted.each { key, value -> log(logFile, "  ${key} == ${value}") }
    }

    static def installLicense(File logFile, InstallData installData) {
        def licensePath = installData.getVariable("license.path")
        log(logFile, "-------------------------------------------------------")
        log(logFile, "  license file path specified by user is '" +licensePath+"'")
        // Under Groovy truth a null or empty path skips the whole license step.
        if (licensePath) {
            log(logFile, "  installing license")
            def installDir = installData.getVariable("INSTALL_PATH")
            def command = [
                    "java",
                    "-jar",
                    "${installDir}/keymgr.jar",
                    "install",
                    licensePath
                ]
            // `keymgr.jar` runs to completion before the file is copied, because `execute` blocks
            // on `waitFor`.
            execute(command, logFile)
            File source = new File(licensePath)
            File licenseDirectory = new File(installDir, "repl/enterprise-license")
            if (!licenseDirectory.exists())
                licenseDirectory.mkdirs()
            def sdf = new SimpleDateFormat("yyyyMMddHHmmss")
            def currentDateTimeStamp = sdf.format(new Date())
            // The second-resolution prefix keeps earlier copies of the same license file apart. A
            // rerun within the same second overwrites the copy, because of `REPLACE_EXISTING`.
            def fileName = "${currentDateTimeStamp}_${source.getName()}"
            File copiedLicense = new File(licenseDirectory, fileName)
            try {
                Files.copy(source.toPath(), copiedLicense.toPath(),
                        StandardCopyOption.REPLACE_EXISTING)
            }
            catch (IOException e) {}
        }
    }

    static def execute(def command, File logFile) {
        log(logFile, "  running ${command}")
        def proc = command.execute()
        def stdout = new StringBuffer()
        def stderr = new StringBuffer()
        // Both streams are drained on background threads into the buffers, so the child process is
        // not held up by unread output, and read to the end before they are logged.
        proc.waitForProcessOutput(stdout, stderr)
        proc.waitFor()
        log(logFile, stdout.toString())
        log(logFile, stderr.toString())
    }
    static def removeDradedexOsgiDirs(File logFile, InstallData installData) {
        log(logFile, "-------------------------------------------------------")
        log(logFile, "  removing existing .daticalosgi directories")
        // By default the parent of `user.home` is used, e.g. `/home/someone` gives `/home`. On
        // Linux and Mac a fixed root replaces it, and Windows keeps the parent.
        def userDir = System.getProperties().get("user.home")
        def userDirFile = new File(userDir)
        def homeOfHomes = userDirFile.parentFile
        def osPlatform = installData.getVariable("my_os_platform")
        switch (osPlatform) {
            case 'linux': homeOfHomes = new File('/home')
            break
            case 'mac': homeOfHomes = new File('/Users')
            break
            case 'windows':
            break
        }
        log(logFile, "  The user home directory (system property 'user.home' is ${userDir}. The 'homeOfHomes' directory is ${homeOfHomes}")
        // `parentFile` is null when `user.home` is a filesystem root, and no OS override applied.
        if (!homeOfHomes) {
            log(logFile, "  The 'homeOfHomes' directory could not be found, cannot delete .daticalosgi directories.")
            return
        }
        // Only direct subdirectories are visited; each one is treated as a user home. `deleteDir`
        // removes a match recursively.
        homeOfHomes.eachDir() {
            log(logFile, "  Checking for .daticalosgi directory in '${it}'")
            def dradedexOsgi = new File(it, ".daticalosgi")
            if (dradedexOsgi.exists()) {
                log(logFile, "  The directory ${dradedexOsgi} exists")
                 if (dradedexOsgi.deleteDir())
                     log(logFile, "    Deleted ${dradedexOsgi}")
                 else
                     log(logFile, "    Did NOT delete ${dradedexOsgi}")
            }
            else {
                log(logFile, "    No .daticalosgi directory detected")
            }
        }
    }

    static def initializeEclipseProduct(File logFile, InstallData installData) {
        def installDir = installData.getVariable("INSTALL_PATH")
        log(logFile, "-------------------------------------------------------")
        log(logFile, "  Initializing application")
        // The list form starts the launcher directly, with no shell, so an install path with
        // spaces stays one argument.
        def command = ["${installDir}/dradedex", "-initialize"]
        execute(command, logFile)
    }

	/**
	 * This is an instance method, unlike the other helpers, so callers need a
	 * `CustomGroovyActionUtil` object.
	 */
	def fixupP2ProfileToAllowUpdates(File logFile, InstallData installData) {
		def profileExt = ".profile"
		def profileGzExt = ".profile.gz"
		def xpathToUse = "//profile/iusProperties/" +
						 "iuProperties[@id='com.dradedex.db.ui.product']" +
						 "/properties/property[@name='org.eclipse.equinox.p2.type.lock']"
        log(logFile, "------------------------------------------------------------------")
        log(logFile, "fixing up p2 profile to allow for updating the dradedex db product.")
		def userDir = System.getProperties().get("user.home") // returns '/Users/username' on a mac
        log(logFile, "  user.home is ${userDir}")
		File profileDir = new File(userDir + "/.daticalosgi/p2/org.eclipse.equinox.p2.engine/"+
							"profileRegistry/DefaultProfile.profile/")
        log(logFile, "  profileDir is ${profileDir}")
		if (!profileDir.exists()) {
			// No else branch is needed, because `error` exits the JVM.
			error(logFile, "The profile directory (${profileDir}) does not exist.")
		}
        log(logFile, "  profileDir exists")
		/* Find the latest profile from the files within the profile directory. */
		File[] profileFiles = profileDir.listFiles(new java.io.FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return(
					 ((pathname.getName().endsWith(profileExt)) || 
					  (pathname.getName().endsWith(profileGzExt)))
					&& pathname.isFile())
			}
		})
        log(logFile, "  profileFiles loaded...")
		if (profileFiles == null || profileFiles.length == 0) {
            log(logFile, "  no profiles found")
			return
		}
		long[] timestamps = new long[profileFiles.length]
		// The timestamp is the name up to the last `.profile`, which also covers `.profile.gz`.
		// For example, `1500000000000.profile.gz` gives an index of 13 and the value
		// 1500000000000. Any other prefix makes `error` exit.
		for (int i = 0; i < profileFiles.length; i++) {
			String filename = profileFiles[i].getName()
			int extensionIndex = filename.lastIndexOf(profileExt)
			try {
				timestamps[i] = Long.parseLong(filename.substring(0, extensionIndex))
			}
			catch (NumberFormatException e) {
				error(logFile, "Incompatible profile file name. Expected format is " +
                            "{timestamp}${profileGzExt} (or {timestamp}${profileExt}) but was ${filename}.")
            }
		}
		Arrays.sort(timestamps)
        log(logFile, "  profileFiles timestamps collected and sorted...")
		// After the ascending sort, the last element is the newest profile.
		long mostRecentTimestamp = timestamps[timestamps.length - 1]
        log(logFile, "  profileFiles most recent timestamp (${mostRecentTimestamp}) selected")
		/* We have the most recent profile, along with its date written as milliseconds since the
			Epoch. Now we check for a profile file named accordingly... */
		File profileFile = new File(profileDir, Long.toString(mostRecentTimestamp) + profileGzExt)
		if (!profileFile.exists()) { // Check for a non-compressed version.
			profileFile = new File(profileDir, Long.toString(mostRecentTimestamp) + profileExt)
			if (!profileFile.exists())
                error(logFile, "the profile files ${Long.toString(mostRecentTimestamp) + profileGzExt} "+
                                         "and ${Long.toString(mostRecentTimestamp) + profileExt} do not exist")
		}
		def profileFileName = profileFile.getAbsolutePath()
        log(logFile, "  the latest profile file is ${profileFileName}")
		InputStream inputStream = null
		// The decompression choice follows the extension of the file actually chosen.
		if (profileFile.getName().endsWith(profileGzExt))
			inputStream = new BufferedInputStream(new GZIPInputStream(new FileInputStream(profileFile)))
		else
			inputStream = new BufferedInputStream(new FileInputStream(profileFile))
		def factory = DocumentBuilderFactory.newInstance()
		// do not resolve external entities while parsing the profile
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		def builder = factory.newDocumentBuilder()
		def doc = builder.parse(inputStream)
		def expr = XPathFactory.newInstance().newXPath().compile(xpathToUse)
		// All `property` elements holding the lock under the product's `iuProperties` are
		// collected. With no match, nothing is changed, but the profile is still rewritten.
		def nodes = expr.evaluate(doc, XPathConstants.NODESET)
		if (doc == null)
            error(logFile, "document is null")
        log(logFile, "  document has ${nodes.getLength()} node(s) matching '${xpathToUse}'")
		Integer countNodesModified = 0
		nodes.each() {
            log(logFile, "  changing node ${it}")
			def originalAttribute = it.getAttributeNode("value")
			// A matched `property` without a `value` attribute stops the installer rather than
			// being skipped.
			if (originalAttribute == null)
                error(logFile, "the node ${it} does not have the attribute named 'value'")
			def originalValue = originalAttribute.getNodeValue()
			// clear the p2 lock so the product can be updated
			originalAttribute.setNodeValue("0")
            log(logFile, "  changed value from ${originalValue} to 0")
			countNodesModified++
		}
        log(logFile, "  Altered ${countNodesModified} nodes matching '${xpathToUse}'")
		// The result is always written as `.profile.gz` under the same timestamp. A gz source is
		// overwritten in place, while a plain source gains a compressed sibling that is picked
		// first on the next run.
		def newProfileFile = new File(profileDir.getAbsolutePath(), Long.toString(mostRecentTimestamp) + profileGzExt)
		BufferedWriter writer = null
		try {
			GZIPOutputStream zip = new GZIPOutputStream(new FileOutputStream(newProfileFile))
			// The UTF-8 writer wraps the gzip stream, so closing the writer in `finally` also
			// finishes the gzip trailer and closes the file.
			writer = new BufferedWriter( new OutputStreamWriter( zip, 'UTF-8' ) )
		    Transformer transformer = TransformerFactory.newInstance().newTransformer()
		    transformer.transform(new DOMSource(doc), new StreamResult(writer))
		}
        finally {
		    if (writer != null) {
		    	writer.close()
		    }
		}
        log(logFile, "  saved updated document to ${newProfileFile}")
	}

    /**
     * Every fatal check ends here. The message is logged before `System.exit(1)`, so it is the
     * last line the log file receives.
     */
    static def error(def logFile, def message) {
       log(logFile, message)
       System.exit(1)
    }

}
