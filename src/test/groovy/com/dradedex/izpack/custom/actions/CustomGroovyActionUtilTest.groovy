/*
 * Exercises the step that unlocks the product in the newest p2 profile of a temporary user home.
 * setUp points user.home at a temporary folder and creates the profile registry directory under
 * it. profile builds a profile with a chosen product lock, writeGz and properties write and read
 * gzipped profiles, and fixup runs the step with a log file kept outside that directory. The
 * single test calls fixup three times against a growing set of profiles, then checks the written
 * file, the untouched files and the directory listing.
 */
package com.dradedex.izpack.custom.actions

import groovy.xml.XmlSlurper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class CustomGroovyActionUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()
    /**
     * Read when the instance is built, before setUp changes the property, so tearDown can put the
     * real home back.
     */
    def userHome = System.getProperty('user.home')
    File profileDir, logFile

    @Before
    void setUp() {
        System.setProperty('user.home', tmp.root.path)
        profileDir = new File(tmp.root, '.daticalosgi/p2/org.eclipse.equinox.p2.engine/profileRegistry/DefaultProfile.profile')
        profileDir.mkdirs()
        logFile = new File(tmp.root, 'test.log')
    }

    @After
    void tearDown() {
        System.setProperty('user.home', userHome)
    }

    static String profile(String lock) {
        """<profile id='DefaultProfile'><iusProperties size='2'>
<iuProperties id='com.dradedex.db.ui.product' version='1'><properties size='2'>
<property name='org.eclipse.equinox.p2.type.lock' value='${lock}'/><property name='other' value='keep'/></properties></iuProperties>
<iuProperties id='some.other.iu' version='1'><properties size='1'>
<property name='org.eclipse.equinox.p2.type.lock' value='3'/></properties></iuProperties>
</iusProperties></profile>"""
    }

    void writeGz(String name, String text) {
        new GZIPOutputStream(new FileOutputStream(new File(profileDir, name))).withWriter('UTF-8') { it << text }
    }

    List<String> properties(String name) {
        def xml = new XmlSlurper().parse(new GZIPInputStream(new FileInputStream(new File(profileDir, name))))
        // Flattens every property to iu-id/name=value in document order, so one list comparison
        // checks both IUs at once.
        xml.'**'.findAll { it.name() == 'property' }.collect { "${it.parent().parent().@id}/${it.@name}=${it.@value}".toString() }
    }

    void fixup() {
        new CustomGroovyActionUtil().fixupP2ProfileToAllowUpdates(logFile, null)
    }

    @Test
    void fixupClearsTheLockInTheNewestProfileOnly() {
        fixup()
        // With an empty directory the last log line reports that no profiles were found, and
        // nothing is created.
        assert logFile.readLines()[-1].endsWith('  no profiles found') && !profileDir.list()

        writeGz('1000.profile.gz', profile('1'))
        new File(profileDir, '300.profile').text = profile('1')
        // 2000 is the highest number, while 300 sorts last as a string, so the expected output
        // shows that the newest profile is chosen numerically.
        new File(profileDir, '2000.profile').text = profile('1')
        def before = profileDir.listFiles().collectEntries { [it.name, it.bytes] }
        fixup()
        def unlocked = ['com.dradedex.db.ui.product/org.eclipse.equinox.p2.type.lock=0',
                        'com.dradedex.db.ui.product/other=keep', 'some.other.iu/org.eclipse.equinox.p2.type.lock=3']
        // Only the product's lock becomes 0. Its other property and the other IU's lock of 3 stay,
        // and the result is a new gzipped copy beside the plain original.
        assert properties('2000.profile.gz') == unlocked
        assert before.every { name, bytes -> new File(profileDir, name).bytes == bytes }

        writeGz('3000.profile.gz', profile('2'))
        fixup()
        assert properties('3000.profile.gz') == unlocked
        // A gzipped newest profile is overwritten under its own name, so no extra file appears in
        // the listing.
        assert profileDir.list().sort() == ['1000.profile.gz', '2000.profile', '2000.profile.gz', '300.profile', '3000.profile.gz']
    }
}
