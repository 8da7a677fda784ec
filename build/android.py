#!/usr/bin/env python3
"""Android steps of the Maven build (generate-sources), with Debian's aapt in place of Gradle:
unpacks the AARs that maven-dependency-plugin copied, makes R for the app and for each library
package, writes the view-binding classes from the layouts and Robolectric's test_config.properties."""
import os, re, shutil, subprocess, sys, zipfile, xml.etree.ElementTree as ET

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
gen = os.path.join(target, 'generated-sources', 'android')
res = os.path.join(base, 'src', 'main', 'res')
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
PAQUETE = 'com.fenvivia.admin'
ANDROID = '{http://schemas.android.com/apk/res/android}'
# Their res holds only aapt2 <id name=.../> tags; the ids are declared in res/values/ids_librerias.xml.
SIN_RES = ('lifecycle-runtime-2', 'lifecycle-viewmodel-2', 'savedstate-')


def desempacar(carpeta, clases):
    """Unzips each AAR, and its classes.jar and libs/*.jar into the classes folder."""
    salida = []
    os.makedirs(clases, exist_ok=True)
    for aar in sorted(os.listdir(carpeta)) if os.path.isdir(carpeta) else []:
        dest = os.path.join(target, 'aar-x', aar[:-4])
        with zipfile.ZipFile(os.path.join(carpeta, aar)) as z:
            z.extractall(dest)
        jars = [os.path.join(dest, 'classes.jar')]
        libs = os.path.join(dest, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    z.extractall(clases)
        salida.append(dest)
    return salida


def generar_r(libs):
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-J', gen, '-F', os.path.join(target, 'resources.ap_'), '-S', res]
    for d in libs:
        if os.path.isdir(os.path.join(d, 'res')) and not os.path.basename(d).startswith(SIN_RES):
            cmd += ['-S', os.path.join(d, 'res')]
    subprocess.run(cmd, check=True)
    ruta = os.path.join(gen, *PAQUETE.split('.'), 'R.java')
    texto = open(ruta, encoding='utf-8').read().replace('public static final class', 'public static class')
    open(ruta, 'w', encoding='utf-8').write(texto)
    tipos = re.findall(r'public static class (\w+)', texto)
    # Library code reads its own R: each gets an R whose inner classes extend the app's.
    for d in libs:
        m = os.path.join(d, 'AndroidManifest.xml')
        paquete = ET.parse(m).getroot().get('package') if os.path.exists(m) else None
        if not paquete or paquete == PAQUETE:
            continue
        carpeta = os.path.join(gen, *paquete.split('.'))
        os.makedirs(carpeta, exist_ok=True)
        cuerpo = ''.join(f'    public static final class {t} extends {PAQUETE}.R.{t} {{}}\n' for t in tipos)
        open(os.path.join(carpeta, 'R.java'), 'w').write(f'package {paquete};\n\npublic final class R {{\n{cuerpo}}}\n')


def camel(nombre, mayuscula):
    partes = nombre.split('_')
    s = partes[0] + ''.join(p[:1].upper() + p[1:] for p in partes[1:])
    return s[:1].upper() + s[1:] if mayuscula else s


def clase_vista(tag):
    if '.' in tag:
        return tag
    return ('android.view.' if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView') else 'android.widget.') + tag


def generar_bindings():
    """One class per layout, in the shape of the Android build's view binding."""
    carpeta = os.path.join(gen, *PAQUETE.split('.'), 'databinding')
    os.makedirs(carpeta, exist_ok=True)
    for archivo in sorted(os.listdir(os.path.join(res, 'layout'))):
        raiz = ET.parse(os.path.join(res, 'layout', archivo)).getroot()
        clase = camel(archivo[:-4], True) + 'Binding'
        tipo_raiz = clase_vista(raiz.tag)
        vistas = [(camel(e.get(ANDROID + 'id').split('/')[-1], False), clase_vista(e.tag), e.get(ANDROID + 'id').split('/')[-1])
                  for e in raiz.iter() if e is not raiz and e.get(ANDROID + 'id')]
        campos = ''.join(f'    public final {t} {n};\n' for n, t, _ in vistas)
        asignar = ''.join(f'        this.{n} = ({t}) root.findViewById({PAQUETE}.R.id.{i});\n' for n, t, i in vistas)
        open(os.path.join(carpeta, clase + '.java'), 'w', encoding='utf-8').write(f'''package {PAQUETE}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class {clase} {{
    private final {tipo_raiz} rootView;
{campos}
    private {clase}({tipo_raiz} root) {{
        this.rootView = root;
{asignar}    }}

    public {tipo_raiz} getRoot() {{ return rootView; }}

    public static {clase} inflate(LayoutInflater inflater) {{ return inflate(inflater, null, false); }}

    public static {clase} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
        View root = inflater.inflate({PAQUETE}.R.layout.{archivo[:-4]}, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }}

    public static {clase} bind(View root) {{ return new {clase}(({tipo_raiz}) root); }}
}}
''')


def config_robolectric():
    assets = os.path.join(target, 'assets')
    os.makedirs(assets, exist_ok=True)
    carpeta = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(carpeta, exist_ok=True)
    with open(os.path.join(carpeta, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={os.path.join(target, "resources.ap_")}\n'
                f'android_merged_assets={assets}\nandroid_custom_package={PAQUETE}\n')


if __name__ == '__main__':
    libs = desempacar(os.path.join(target, 'aar', 'main'), os.path.join(target, 'classes'))
    desempacar(os.path.join(target, 'aar', 'test'), os.path.join(target, 'test-classes'))
    generar_r(libs)
    generar_bindings()
    config_robolectric()
    sys.exit(0)
