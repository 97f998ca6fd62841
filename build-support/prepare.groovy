// Runs at generate-sources (see pom.xml). Maven puts no AAR on a class path, and aapt is not part of
// Maven, so this step:
//  1. copies src/main/java and stubs/ into target/src-build, leaving out the excluded files;
//  2. unpacks every resolved AAR and points its artifact at the AAR's classes.jar (plus libs/*.jar);
//  3. runs Debian's aapt over src/main/res and the AARs' res to make R (app and library packages)
//     and the resource table that Robolectric loads;
//  4. writes Robolectric's test_config.properties.
import java.nio.file.*
import java.util.zip.ZipFile
import groovy.xml.XmlSlurper
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir.toPath()
def target = Paths.get(project.build.directory)
def prop = { String name -> session.userProperties.containsKey(name) ? session.userProperties[name] : project.properties[name] }
def patterns = [prop('excluded.sources'), prop('pending.excludes'), prop('local.excludes')]
        .findAll { it }.collectMany { it.split(',') as List }*.trim().findAll { it }
def matchers = patterns.collect { FileSystems.default.getPathMatcher("glob:" + it) }

// 1. Filtered sources
def copySources = { Path dest, List<Path> roots ->
    if (Files.exists(dest)) dest.toFile().deleteDir()
    roots.findAll { Files.isDirectory(it) }.each { root ->
        Files.walk(root).filter { Files.isRegularFile(it) && (it.toString().endsWith('.kt') || it.toString().endsWith('.java')) }.each { f ->
            def rel = root.relativize(f)
            if (matchers.any { it.matches(rel) }) return
            def out = dest.resolve(rel.toString())
            Files.createDirectories(out.parent)
            Files.copy(f, out)
        }
    }
}
copySources(target.resolve('src-build'), [base.resolve('src/main/java'), base.resolve('stubs')])
copySources(target.resolve('test-src-build'), [base.resolve('src/test/java')])

// 2. AARs
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def aarRoot = target.resolve('aars')
def resDirs = []
def packages = []
def extra = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = aarRoot.resolve("${a.groupId}_${a.artifactId}-${a.version}")
    if (!Files.exists(dir.resolve('AndroidManifest.xml'))) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().each { e ->
                def out = dir.resolve(e.name)
                if (e.directory) { Files.createDirectories(out); return }
                Files.createDirectories(out.parent)
                zip.getInputStream(e).withCloseable { Files.copy(it, out, StandardCopyOption.REPLACE_EXISTING) }
            }
        }
        // aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar.
        def res = dir.resolve('res')
        if (Files.isDirectory(res)) {
            Files.walk(res).filter { it.toString().endsWith('.xml') && it.parent.fileName.toString().startsWith('values') }.each { f ->
                def text = f.toFile().text
                def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                if (fixed != text) f.toFile().text = fixed
            }
        }
    }
    def classes = dir.resolve('classes.jar')
    a.file = classes.toFile()
    a.artifactHandler = jarHandler
    def libs = dir.resolve('libs')
    if (Files.isDirectory(libs)) {
        Files.list(libs).filter { it.toString().endsWith('.jar') }.each { j ->
            def name = j.fileName.toString() - '.jar'
            def lib = new DefaultArtifact(a.groupId, "${a.artifactId}-${name}", a.version, a.scope, 'jar', null, jarHandler)
            lib.file = j.toFile()
            extra << lib
        }
    }
    def res = dir.resolve('res')
    if (Files.isDirectory(res) && Files.list(res).findFirst().isPresent()) {
        resDirs << res
        def manifest = new XmlSlurper().parse(dir.resolve('AndroidManifest.xml').toFile())
        packages << manifest.@package.toString()
    }
}
if (extra) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.artifacts = all
}

// 3. aapt
def rDir = target.resolve('generated-sources/r')
Files.createDirectories(rDir)
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', base.resolve('src/main/AndroidManifest.xml').toString(),
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', rDir.toString(), '-F', target.resolve('resources.ap_').toString(),
           '-S', base.resolve('src/main/res').toString()]
resDirs.each { cmd += ['-S', it.toString()] }
def libPackages = packages.unique() - ['com.privelor.jukebox_new']
if (libPackages) cmd += ['--extra-packages', libPackages.join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(rDir.toString())

// 4. Robolectric's binary-resources configuration
def config = target.resolve('test-classes/com/android/tools/test_config.properties')
Files.createDirectories(config.parent)
config.toFile().text = "android_merged_manifest=${base.resolve('src/main/AndroidManifest.xml')}\n" +
        "android_resource_apk=${target.resolve('resources.ap_')}\n" +
        "android_custom_package=com.privelor.jukebox_new\n"
