/*
 * Loads classes from .class files found under an install-directory path, defining each one once
 * per loader and deferring to the system class loader for any name that has no such file.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EgClassLoader extends ClassLoader {

    private String egInstallDir;

    public EgClassLoader(String egInstallDir)
    {
        this.egInstallDir = egInstallDir;
    }

    // loads the class file from the install directory, falling back to the system class loader;
    // a class this loader has already defined is reused
    protected Class loadClass(String className, boolean demand)
        throws ClassNotFoundException
    {
        Class cls = findLoadedClass(className);
        if (cls != null)
            return cls;
        byte[] classBytes = null;
        classBytes = loadClassData(className);
        if (classBytes == null)
            return findSystemClass(className);

        cls = defineClass(className, classBytes, 0, classBytes.length);
        resolveClass(cls);
        return cls;

    }

    private byte[] loadClassData(String className) 
    {
        // The path is plain concatenation: the directory must end with a separator, and the class
        // name is used as given, so a.B looks for a file named a.B.class.
        File fileName = new File(egInstallDir + className + ".class");
        if(!fileName.exists()) {
            return null;
        }

        // The buffer is sized from the file length, and readFully fails unless it fills
        // completely.
        byte[] classBytes = new byte[(int)fileName.length()];

        DataInputStream fInput = null;
        try {
            fInput = new DataInputStream(new FileInputStream(fileName));
            fInput.readFully(classBytes);
        } catch (IOException e) {
            // A read failure returns null, which makes loadClass fall back to the system class
            // loader.
            return null;
        } finally {
            try { if(fInput != null) fInput.close(); } catch (Exception ex) { }
        }

        return classBytes;
    }
}
