/*
 * Checks that the uninstall listener, reached through the installer's listener dispatcher, writes
 * a timestamped log in user.dir that holds exactly one line before deletion and one line after.
 */
package com.dradedex.izpack.custom.actions

import com.izforge.izpack.api.event.ProgressListener
import com.izforge.izpack.core.handler.AutomatedPrompt
import com.izforge.izpack.uninstaller.event.UninstallerListeners
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CustomGroovyUninstallActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void deletingTheFileListIsLoggedBeforeAndAfter() {
        def userDir = System.getProperty('user.dir')
        // The log is written under user.dir, so the property is pointed at the temporary folder
        // and restored in finally even if a call throws.
        System.setProperty('user.dir', tmp.root.path)
        try {
            def prompt = new AutomatedPrompt()
            def listeners = new UninstallerListeners(prompt)
            listeners.add(new CustomGroovyUninstallActions(prompt))
            def files = [tmp.newFile('a')]
            def listener = [:] as ProgressListener
            listeners.beforeDeletion(files, listener)
            listeners.afterDeletion(files, listener)
        } finally {
            System.setProperty('user.dir', userDir)
        }
        def logs = tmp.root.listFiles().findAll { it.name ==~ /LiquibaseEnterpriseUninstall-\d{8}-\d{6}\.log/ }
        assert logs.size() == 1
        assert logs[0].readLines()*.replaceFirst(/^\d{8}-\d{6} : /, '') == ['before deletion', 'after deletion']
    }
}
