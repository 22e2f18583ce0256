/*
 * Hooks into the installer's progress events to write a timestamped log file in the working
 * directory and run setup steps around pack installation. Before any pack is unpacked it logs the
 * installer variables and removes OSGi directories; after all packs it installs the license,
 * initializes the Eclipse product and reports the log's location. Pack start and end are only
 * logged, and the directory and file hooks do nothing. Every step writes to the one log file named
 * when the listener is built.
 */
package com.dradedex.izpack.custom.actions

import com.izforge.izpack.api.data.InstallData
import com.izforge.izpack.api.data.Pack
import com.izforge.izpack.api.data.PackFile
import com.izforge.izpack.api.event.ProgressListener
import com.izforge.izpack.api.event.ProgressNotifiers
import com.izforge.izpack.event.AbstractProgressInstallerListener

import java.text.SimpleDateFormat

import static com.dradedex.izpack.custom.actions.CustomGroovyActionUtil.*

class CustomGroovyInstallActions extends AbstractProgressInstallerListener{

	// The time stamp is taken once, when the listener is created, so every event of this run
	// writes to the same file; the pattern gives eight date digits, a hyphen and six time digits.
	def rightNow = new Date()
	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss")
	def timeStamp = formatter.format(rightNow)
	// user.dir is the installer process's working directory, so the log is written there.
	def userDir = System.properties.get('user.dir')
	def installLog = new File("${userDir}/LiquibaseEnterpriseInstall-${timeStamp}.log")
	
	public CustomGroovyInstallActions(InstallData installData, ProgressNotifiers notifiers) {
		super(installData, notifiers)
	}

	@Override
	public void beforePacks(List<Pack> packs, ProgressListener listener) {
		log installLog, "================================="
		log installLog, "Liquibase Enterprise installer - beforePacks"
		logInstallerVariables(installLog, getInstallData())
		removeDradedexOsgiDirs(installLog, getInstallData())
		log installLog, "beforePacks finished."
	}
	
	@Override
	public void afterPacks(List<Pack> packs, ProgressListener listener) {
		log installLog, "================================="
		log installLog, "after packs"
		installLicense(installLog, getInstallData())
		initializeEclipseProduct(installLog, getInstallData())
		log installLog, "--------------------------------------------------------------"
		log installLog, "A log of this install is located at "+installLog.absolutePath
	}
	
	@Override
	public void beforePack(Pack pack) {
		log installLog, "================================="
		log installLog, "before pack "+pack.name
	}
	
	@Override
	public void afterPack(Pack pack) {
		log installLog, "================================="
		log installLog, "after pack "+pack.name
	}
	
	@Override
	public void beforeDir(File file, PackFile packFile, Pack pack){
	}

	@Override
	public void afterDir(File file, PackFile packFile, Pack pack) {
	}

	@Override
	public void beforeFile(File file, PackFile packFile, Pack pack) {
	}

	@Override
	public void afterFile(File file, PackFile packFile, Pack pack) {
	}
	
}
