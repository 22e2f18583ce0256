/*
 * Writes a timestamped log file in the working directory during uninstallation, adding one line
 * before and one after the list of files is deleted. The file name is fixed when the listener is
 * built, so all entries of one run share it.
 */
package com.dradedex.izpack.custom.actions

import com.izforge.izpack.api.event.ProgressListener
import com.izforge.izpack.api.event.UninstallerListener
import com.izforge.izpack.api.handler.Prompt
import com.izforge.izpack.uninstaller.event.UninstallerListeners

import java.text.SimpleDateFormat

import static com.dradedex.izpack.custom.actions.CustomGroovyActionUtil.*

class CustomGroovyUninstallActions extends UninstallerListeners implements UninstallerListener {
	
	def rightNow = new Date()
	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss")
	def timeStamp = formatter.format(rightNow)
	def userDir = System.properties.get('user.dir')
	def uninstallLog = new File("${userDir}/LiquibaseEnterpriseUninstall-${timeStamp}.log")
	
	CustomGroovyUninstallActions(Prompt prompt) {
		super(prompt)
	}

	@Override
	public void beforeDelete(List<File> list, ProgressListener listener) {
		log uninstallLog, 'before deletion'
	}
	
	@Override
	public void afterDelete(List<File> list, ProgressListener listener) {
		log uninstallLog, 'after deletion'
	}
	
	@Override
	public void beforeDelete(File file, ProgressListener listener) {
	}

	@Override
	public void afterDelete(File file, ProgressListener listener) {
	}

	// This overload, which has no progress listener, writes the same entry as the one above.
	@Override
	public void beforeDelete(List<File> files) {
		log uninstallLog, 'before deletion'
	}
	
	@Override
	public void beforeDelete(File file){
	}

	@Override
	public void afterDelete(File file){
	}
	
	// Returning true asks for the per-file delete callbacks, which here are empty.
	@Override
	public boolean isFileListener ()
	{
		return true
	}

}
