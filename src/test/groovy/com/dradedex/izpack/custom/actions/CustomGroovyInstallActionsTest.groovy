/*
 * Drives the install listener's beforePacks, beforePack, afterPack and afterPacks hooks against
 * temporary folders and reads back the timestamped log it writes. setUp saves user.dir and
 * user.home, then points user.dir at a work folder, where the log lands. It points user.home at
 * homes/me, so homes acts as the directory that holds other users' homes, and tearDown restores
 * both properties. actions builds the listener over fresh variables, logLines strips the
 * timestamps from the single log, and launcher places an executable shell script in the install
 * folder for afterPacks to run.
 */
package com.dradedex.izpack.custom.actions

import com.izforge.izpack.api.data.AutomatedInstallData
import com.izforge.izpack.api.data.Pack
import com.izforge.izpack.api.event.ProgressListener
import com.izforge.izpack.core.data.DefaultVariables
import com.izforge.izpack.installer.event.ProgressNotifiersImpl
import com.izforge.izpack.util.Platforms
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CustomGroovyInstallActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    def saved = [:]
    /**
     * An empty map coerced to the interface, supplying no listener behaviour of its own.
     */
    def listener = [:] as ProgressListener
    File workDir, installDir

    @Before
    void setUp() {
        ['user.dir', 'user.home'].each { saved[it] = System.getProperty(it) }
        workDir = tmp.newFolder('work')
        installDir = tmp.newFolder('install')
        System.setProperty('user.dir', workDir.path)
        System.setProperty('user.home', tmp.newFolder('homes', 'me').path)
    }

    @After
    void tearDown() {
        saved.each { key, value -> System.setProperty(key, value) }
    }

    def actions(Map values) {
        // Defaults to a Windows platform and the install folder. Entries in values replace these
        // defaults, and a null value leaves the variable unset.
        def variables = new DefaultVariables()
        ([my_os_platform: 'windows', INSTALL_PATH: installDir.path] + values).each { key, value ->
            if (value != null) variables.set(key, value)
        }
        new CustomGroovyInstallActions(new AutomatedInstallData(variables, new Platforms().getCurrentPlatform()),
                new ProgressNotifiersImpl())
    }

    File logFile() {
        // Each test builds one listener, so exactly one log matching the name pattern is expected.
        def logs = workDir.listFiles().findAll { it.name ==~ /LiquibaseEnterpriseInstall-\d{8}-\d{6}\.log/ }
        assert logs.size() == 1
        logs[0]
    }

    List<String> logLines() {
        logFile().readLines()*.replaceFirst(/^\d{8}-\d{6} : /, '')
    }

    void launcher() {
        def launcher = new File(installDir, 'dradedex')
        // Echoes its first argument, so the log shows which argument the launcher was called with.
        launcher.text = '#!/bin/sh\necho "launcher ran $1"\n'
        launcher.setExecutable(true)
    }

    @Test
    void beforePacksLogsTheHeaderAndTheVariablesSortedByName() {
        actions(zeta: 'z', alpha: 'a', Beta: 'b').beforePacks([], listener)
        def lines = logLines()
        assert lines[0..1] == ['=================================', 'Liquibase Enterprise installer - beforePacks']
        def variables = lines[(lines.indexOf('Installer Variables:') + 1)..<lines.indexOf('-' * 55)]
        def keys = variables.collect { it.split(' == ')[0].trim() }
        assert keys == keys.sort(false)
        // Sorting is case sensitive and upper-case names come before lower-case ones, so Beta,
        // INSTALL_PATH, alpha is the expected order.
        assert keys.indexOf('Beta') < keys.indexOf('INSTALL_PATH') && keys.indexOf('INSTALL_PATH') < keys.indexOf('alpha')
        assert '  zeta == z' in variables && '  my_os_platform == windows' in variables
        assert lines[-1] == 'beforePacks finished.'
    }

    @Test
    void beforePacksDeletesEveryDaticalosgiBesideTheUserHome() {
        def osgi = tmp.newFolder('homes', 'other', '.daticalosgi', 'p2')
        new File(osgi, 'profile').text = 'x'
        def plain = tmp.newFolder('homes', 'plain')
        actions([:]).beforePacks([], listener)
        // The .daticalosgi folder inside another home is removed, while that home itself stays.
        assert !osgi.parentFile.exists() && osgi.parentFile.parentFile.exists()
        def log = logLines().join('\n')
        assert log.contains("    Deleted ${osgi.parentFile}")
        assert log.contains("Checking for .daticalosgi directory in '${plain}'\n    No .daticalosgi directory detected")
    }

    @Test
    void beforePacksSkipsTheSweepWhenTheHomeHasNoParent() {
        // The root has no parent, so there is no directory of homes to sweep.
        System.setProperty('user.home', '/')
        actions([:]).beforePacks([], listener)
        assert logLines().contains("  The 'homeOfHomes' directory could not be found, cannot delete .daticalosgi directories.")
    }

    @Test
    void packEventsNameThePack() {
        def actions = actions([:])
        def pack = new Pack('core', null, null, null, null, true, true, false, null, true, 0)
        actions.beforePack(pack)
        actions.afterPack(pack)
        assert logLines().findAll { it.contains('pack') } == ['before pack core', 'after pack core']
    }

    @Test
    void afterPacksKeepsADatedCopyOfTheGivenLicense() {
        launcher()
        def license = tmp.newFile('site.lic')
        license.bytes = [1, 2, 3] as byte[]
        actions('license.path': license.path).afterPacks([], listener)
        def copies = new File(installDir, 'repl/enterprise-license').listFiles()
        // The copy is named with a fourteen-digit timestamp followed by the original file name.
        assert copies.size() == 1 && copies[0].name ==~ /\d{14}_site\.lic/
        assert copies[0].bytes == license.bytes
        assert logLines().contains("  running [java, -jar, ${installDir}/keymgr.jar, install, ${license}]".toString())
    }

    @Test
    void afterPacksWithAnEmptyOrUnsetLicenseRunsNoKeyManager() {
        launcher()
        actions('license.path': '').afterPacks([], listener)
        actions([:]).afterPacks([], listener)
        assert !new File(installDir, 'repl').exists()
        // Two listeners ran and may have left two logs, so every file in the work folder is read
        // instead of using logLines.
        def log = workDir.listFiles()*.text.join()
        // Both the empty and the unset path are logged as null.
        assert !log.contains('keymgr') && log.contains("license file path specified by user is 'null'")
    }

    @Test
    void afterPacksInitializesThroughTheLauncherAndNamesTheLog() {
        launcher()
        actions([:]).afterPacks([], listener)
        def lines = logLines()
        assert 'launcher ran -initialize' in lines
        // The final log line gives the log's absolute path.
        assert lines[-1] == "A log of this install is located at ${logFile().absolutePath}"
    }
}
