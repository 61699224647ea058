// generate-sources: adds the stand-ins' sources, puts each AAR's classes.jar on the classpath,
// runs Debian's aapt over the app's and the AARs' resources, writes R, BuildConfig and Robolectric's test config.
import groovy.ant.AntBuilder

def base = project.basedir
def out = new File(project.build.directory)
def ant = new AntBuilder()
ant.project.buildListeners.each { it.messageOutputLevel = 0 }

project.addCompileSourceRoot(new File(base, 'stubs/app').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/tv').path)
if (session.userProperties['scratch']) project.addTestCompileSourceRoot(session.userProperties['scratch'])

// 1. AARs: unzip, hand their classes.jar to the compilers and tests, collect their res/ and R packages.
def aars = new File(out, 'aars')
def resDirs = [], packages = [] as LinkedHashSet
project.artifacts.each { a ->
    if (a.file == null || !a.file.name.endsWith('.aar')) return
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        // aapt 1 reads neither <id name=../> in values nor format= on android: attrs
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name=/, '<item type="id" name=')
                        .replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"/, '<attr name="$1"')
            }
        }
    }
    def jar = new File(dir, 'classes.jar')
    if (!jar.exists()) ant.jar(destfile: jar) { fileset(dir: dir, includes: 'nothing') }
    a.file = jar
    def handler = new org.apache.maven.artifact.handler.DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) {
        def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
        if (m.find()) packages << m.group(1)
    }
}

// 2. aapt: one R for the app (non-namespaced: it carries the libraries' resources too).
def appPackage = 'com.brivofen.android.ottplayer'
def libPackages = packages + ['androidx.leanback.preference']
def gen = new File(out, 'generated-sources/r')
ant.delete(dir: gen)
gen.mkdirs()
def apk = new File(out, 'resources.apk')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path,
           '--custom-package', appPackage, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// The app R's nested classes are left open, so that the second app package and each library package get an R
// whose classes inherit the same ids (one set of constants, a small R per package).
def rFile = new File(gen, appPackage.replace('.', '/') + '/R.java')
def rText = rFile.text.replace('public static final class ', 'public static class ')
rFile.text = rText
def nested = (rText =~ /public static class (\w+)/).collect { it[1] }
(libPackages + ['com.brivofen.android.ottplayer.msatpro']).findAll { it != appPackage }.each { pkg ->
    def f = new File(gen, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package ${pkg};\npublic final class R {\n" +
            nested.collect { "    public static final class ${it} extends ${appPackage}.R.${it} {}\n" }.join() + "}\n"
}

// 3. BuildConfig: the config URL points at the stand-in server on this machine, on -Dstandin.port or a free port.
def port = session.userProperties['standin.port'] ?: new ServerSocket(0).withCloseable { it.localPort }
def bc = new File(gen, appPackage.replace('.', '/') + '/BuildConfig.java')
bc.text = """package ${appPackage};
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String CONFIG_URL = "http://127.0.0.1:${port}/config";
    public static final long BUFFERING_STREAM_PROGRESS_BAR_INITIAL_DELAY = 1000L;
}
"""
project.addCompileSourceRoot(gen.path)

// 4. Robolectric's test config: the merged manifest, the resources and the R package.
def testConfig = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n"
