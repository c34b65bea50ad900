// Android build steps that Maven has no plugin for here (run by gmavenplus at generate-sources,
// after Maven resolved every scope):
// 1. each AAR is unpacked once under target/aar and its classes.jar put on the class paths;
// 2. the app manifest is merged with the AARs' manifests;
// 3. aapt packs src/main/res with the AARs' resources into target/resources.ap_ and writes the
//    AARs' R classes (the app keeps its own src/main/java/.../R.java; public.xml pins its ids);
// 4. Robolectric gets com/android/tools/test_config.properties;
// 5. stubs/mana (the mana-kotlin stand-in) joins the main sources, stubs/server and start/ the
//    test sources.
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def appPackage = 'ev.mana.lumetour.android'
def base = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def ANDROID = 'http://schemas.android.com/apk/res/android'
def TOOLS = 'http://schemas.android.com/tools'

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def resDirs = []
def extraPackages = []
def libManifests = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        ant.unzip(src: a.file, dest: dir)
        // aapt 1 reads neither <id name=".."/> nor android:lStar (framework-res.apk is API 29).
        def res = new File(dir, 'res')
        if (res.exists()) res.eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id\s+name=("[^"]*")\s*\/>/, '<item type="id" name=$1/>')
                    .replaceAll(/<id\s+name=("[^"]*")\s*>\s*<\/id>/, '<item type="id" name=$1/>')
                    .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = handler
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    def manifest = new File(dir, 'AndroidManifest.xml')
    def rTxt = new File(dir, 'R.txt')
    def pkg = (manifest.text =~ /package="([^"]+)"/)[0][1]
    if (rTxt.exists() && rTxt.text.trim()) extraPackages << pkg
    libManifests << [manifest, pkg]
}

// ---- manifest merge: <application> children by tag + android:name, their children likewise ----
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def app = dbf.newDocumentBuilder().parse(new File(base, 'src/main/AndroidManifest.xml'))
def appNode = app.getElementsByTagName('application').item(0)
def key = { n, pkg -> def name = n.getAttributeNS(ANDROID, 'name'); "${n.nodeName}|${name.startsWith('.') ? pkg + name : name}" }
def elements = { n -> (0..<n.childNodes.length).collect { n.childNodes.item(it) }.findAll { it.nodeType == 1 } }
def mergeInto
mergeInto = { into, from, pkg ->
    elements(from).each { child ->
        def same = elements(into).find { key(it, appPackage) == key(child, pkg) }
        if (same == null) into.appendChild(app.importNode(child, true))
        else if (child.hasChildNodes()) mergeInto(same, child, pkg)
    }
}
libManifests.each { m, pkg ->
    def lib = dbf.newDocumentBuilder().parse(m)
    def libApp = lib.getElementsByTagName('application').item(0)
    if (libApp != null) mergeInto(appNode, libApp, pkg)
}
def clean
clean = { n ->
    def attrs = n.attributes
    (0..<attrs.length).collect { attrs.item(it) }.each { at ->
        if (at.namespaceURI == TOOLS) n.removeAttributeNode(at)
        else at.value = at.value.replace('${applicationId}', appPackage)
    }
    elements(n).each { clean(it) }
}
clean(app.documentElement)
def merged = new File(target, 'merged/AndroidManifest.xml')
merged.parentFile.mkdirs()
TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app), new StreamResult(merged))

// ---- aapt: resources.ap_ and the libraries' R classes ----
def gen = new File(target, 'generated-sources/r')
gen.deleteDir()
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--no-crunch', '--auto-add-overlay', '-M', merged.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-J', gen.path,
           '-S', new File(base, 'src/main/res').path] + resDirs.collectMany { ['-S', it.path] }
if (extraPackages) cmd += ['--extra-packages', extraPackages.unique().join(':')]
def proc = cmd.execute()
def out = new StringBuffer()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n$out")

// The app's own R.java stays; aapt's copy of it must hold the same ids.
def appR = new File(gen, appPackage.replace('.', '/') + '/R.java')
def ids = { f -> (f.text =~ /int (\w+)\s*=\s*(0x[0-9a-f]+)/).collect { it[1] + '=' + it[2] } as Set }
def given = ids(new File(base, 'src/main/java/' + appPackage.replace('.', '/') + '/R.java'))
if (!ids(appR).containsAll(given)) throw new RuntimeException("res/values/public.xml does not give R.java's ids")
appR.delete()
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs/mana').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/server').path)
project.addTestCompileSourceRoot(new File(base, 'start').path)

// ---- Robolectric: where the merged manifest and the packed resources are ----
def cfg = new File(target, 'test-config/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\n" +
    "android_custom_package=$appPackage\n"
