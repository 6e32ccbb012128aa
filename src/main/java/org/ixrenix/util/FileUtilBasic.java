package org.ixrenix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Outils de base sur les fichiers : extension, telechargement, copie, existence.
 */
public class FileUtilBasic {

    /**
     * Retourne l'extension du nom de fichier, avec son point (".jar").
     * @param sFilename
     * @return String "" si le nom n'a pas d'extension.
     */
    public static String getExtension(String sFilename) {
        String sName = new File(sFilename).getName();
        int iPos = sName.lastIndexOf('.');
        return iPos < 0 ? "" : sName.substring(iPos);
    }



    /**
     * Telecharge le contenu de l'URL dans le fichier sFilePath.
     * @throws IOException si le telechargement a echoue (404, site injoignable, URL mal formee).
     */
    public static void downloadFileFromUrl(String sUrl, String sFilePath) throws IOException {
        InputStream in = new URL(sUrl).openStream();
        try {
            write(in, new File(sFilePath));
        } finally {
            in.close();
        }
    }



    /**
     * Copie le fichier source vers le fichier cible, en creant le repertoire de la cible au besoin.
     */
    public static void copier(File source, File target) throws IOException {
        File fileParent = target.getAbsoluteFile().getParentFile();
        if(fileParent != null && !fileParent.isDirectory() && !fileParent.mkdirs())
            throw new IOException("cannot create "+fileParent);
        InputStream in = new FileInputStream(source);
        try {
            write(in, target);
        } finally {
            in.close();
        }
    }



    /**
     * Indique si le fichier sFilename existe dans le repertoire sExtJREPath.
     */
    public static boolean isLibExists(String sFilename, String sExtJREPath) {
        return new File(sExtJREPath+sFilename).exists();
    }



    /**
     * Retourne le repertoire temporaire (java.io.tmpdir).
     */
    public static String getTempDir() {
        return System.getProperty("java.io.tmpdir");
    }



    /**
     * Ecrit le flux dans le fichier.
     */
    private static void write(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int iRead;
            while((iRead = in.read(buffer)) != -1)
                out.write(buffer, 0, iRead);
        } finally {
            out.close();
        }
    }
}
