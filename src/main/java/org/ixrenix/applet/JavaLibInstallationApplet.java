package org.ixrenix.applet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JApplet;

import org.ixrenix.util.FileUtilBasic;

/**
 * Applet qui verifie la presence de librairies dans JAVA_HOME/lib/ext/, les telecharge au besoin
 * et redirige vers une page avec les informations sur Java et l'OS.
 */
public class JavaLibInstallationApplet extends JApplet {
    public static final String VERSION = "1.1.3";

    private static final long serialVersionUID = 3257844372597651248L;
    private static final int HEIGHT = 1;
    private static final int WIDTH = 1;

    protected boolean bRedirectUrl;
    protected String  sRedirectUrl;
    protected boolean bInstallMissingFiles;
    protected String[] sarrCheckExtFile;
    protected String sUrlRemoteDownloadSite;
    protected boolean bGetListAllInstalledLib;

    protected String sFileSeparator;
    protected String sJavaHome;
    protected String sJavaVendor;
    protected String sJavaVersion;
    protected String sOsVersion;
    protected String sOsArchitecture;
    protected String sOsName;
    protected String sExtJREPath;



    /**
     * Lancement hors navigateur, avec installation des fichiers manquants.
     * <BR>Les parametres sont lus dans les proprietes systeme de meme nom (-DsarrCheckExtFile=...).
     */
    public static void main(String[] args) {
        JavaLibInstallationApplet app = new JavaLibInstallationApplet();
        app.bInstallMissingFiles=true;
        app.setStub(new AppletStub() {
            public String getParameter(String sName) { return System.getProperty(sName); }
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int iWidth, int iHeight) {}
        });
        app.init();
    }



    /**
     * Lit les parametres du fichier HTML, verifie le systeme, telecharge les fichiers manquants
     * et redirige.
     * <BR>Les fichiers a verifier dans JAVA_HOME/lib/ext/ sont passes par le parametre
     * <BR>sarrCheckExtFile (separes par des ;).
     * <BR>Pour telecharger les fichiers absents depuis sUrlRemoteDownloadSite, passer le parametre
     * <BR>bInstallMissingFiles=true.
     * <BR>
     * <BR>Enfin l'application peut rediriger vers la page sRedirectUrl, en indiquant
     * un parametre jlia_check=true, en GET cad
     * <BR>dans le query String, si bRedirectUrl=true.
     */
    public void init() {
        this.setSize(WIDTH, HEIGHT);
        System.out.println("/**");
        System.out.println(" * init() JavaLibInstallationApplet "+VERSION);
        System.out.println(" */");

        this.sUrlRemoteDownloadSite = getStringValue("sUrlRemoteDownloadSite");
        this.bGetListAllInstalledLib = getBooleanValue("bGetListAllInstalledLib");
        this.bRedirectUrl = getBooleanValue("bRedirectUrl");
        this.bInstallMissingFiles   = this.bInstallMissingFiles || getBooleanValue("bInstallMissingFiles");
        this.sRedirectUrl = getStringValue("sRedirectUrl");
        if(this.sRedirectUrl == null) this.sRedirectUrl = "";

        try {
            sarrCheckExtFile = getParameter("sarrCheckExtFile").split(";");
        } catch (Exception e) {}

        verifySystem();

        downloadMissingFiles();

        redirectUrl();
    }



    /**
     * Retourne une valeur booleenne d'un parametre du fichier HTML.
     * @param sParamName
     * @return boolean Si erreur false.
     */
    public boolean getBooleanValue(String sParamName) {
        try {
            return Boolean.parseBoolean(getParameter(sParamName));
        } catch (Exception e) {
            return false;
        }
    }



    /**
     * Retourne une valeur string d'un parametre du fichier HTML.
     * @param sParamName
     * @return String Si erreur null.
     */
    public String getStringValue(String sParamName) {
        try {
            return getParameter(sParamName);
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * Si bInstallMissingFiles est vrai, telecharge depuis sUrlRemoteDownloadSite chaque fichier
     * de sarrCheckExtFile absent de JAVA_HOME/lib/ext/, via un fichier temporaire.
     */
    public void downloadMissingFiles() {
        System.out.println("\n\ndownloadMissingFiles\n");
        System.out.println("bInstallMissingFiles : "+bInstallMissingFiles);
        System.out.println("sarrCheckExtFile : "+sarrCheckExtFile);
        System.out.println("sExtJREPath : "+sExtJREPath);

        if(bInstallMissingFiles && sarrCheckExtFile != null) {
            for (int i = 0; i < sarrCheckExtFile.length; i++) {

                // un fichier a tester
                String sFilename =sarrCheckExtFile[i];

                File file = new File(sExtJREPath+sFilename);

                // le fichier doit rester dans JAVA_HOME/lib/ext/
                if(!isInsideExtJREPath(file)) {
                    System.out.println("no download, file not in "+sExtJREPath+" : "+sFilename);
                    continue;
                }

                // si le fichier n'existe pas => telecharger
                if(!file.exists()) {

                    // represente le fichier temporaire
                    File fileTemp = null;
                    try {
                        fileTemp = File.createTempFile("tmp"+i, FileUtilBasic.getExtension(sFilename));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        // telecharger le fichier vers le fichier temporaire
                        System.out.println("download "+sUrlRemoteDownloadSite+sFilename+" to "+ fileTemp.getAbsolutePath());

                        FileUtilBasic.downloadFileFromUrl(sUrlRemoteDownloadSite+sFilename, fileTemp.getAbsolutePath());

                        // copier le fichier temporaire vers le fichier en dur
                        System.out.println("copy "+fileTemp.getAbsolutePath()+" to "+file.getAbsolutePath());
                        FileUtilBasic.copier(fileTemp, file);

                    } catch (Exception e) {
                        // supprimer le fichier si le telechargement a echoue
                        try {
                            file.delete();
                        } catch (Exception e1) {
                            e.printStackTrace();
                        }
                        e.printStackTrace();
                    }

                    // supprimer le fichier temporaire
                    if(fileTemp != null)
                        fileTemp.delete();
                } else {
                    System.out.println("no download, file allready exists : "+file.getAbsolutePath());
                }
            }
        }

    }



    /**
     * Indique si le fichier se trouve dans le repertoire JAVA_HOME/lib/ext/.
     */
    private boolean isInsideExtJREPath(File file) {
        try {
            String sBase = new File(sExtJREPath).getCanonicalPath();
            if(!sBase.endsWith(File.separator))
                sBase += File.separator;
            return file.getCanonicalPath().startsWith(sBase);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Redirige, si bRedirectUrl est vrai, vers l'URL indiquee via le param sRedirectUrl,
     * preparee avec l'existence des fichiers et les informations sur Java et l'OS.
     */
    public void redirectUrl() {
        System.out.println("\n\nredirectUrl\n");

        // Les arguments avec lesquels sera appelee la page de redirection
        String sTargetURL = sRedirectUrl;
        if(sRedirectUrl.indexOf("?") < 0)
            sTargetURL += "?";
        else if(!sRedirectUrl.endsWith("?"))
            sTargetURL += "&";

        sTargetURL += "jlia_check=true";

        // ajouter les informations a propos de Java et de l'OS
        sTargetURL += "&jlia_jre_version="+sJavaVersion+"&jlia_vendor="+sJavaVendor+"&jlia_os="+sOsName+"&jlia_os_version="+sOsVersion;

        if(sarrCheckExtFile != null) {
            sTargetURL += "&sarrCheckExtFile=";
            for (int i = 0; i < sarrCheckExtFile.length; i++) {
                String sFilename = sarrCheckExtFile[i];
                File file = new File(sExtJREPath+sFilename);
                System.out.println("prepare redirectUrl "+file.getAbsolutePath());
                sTargetURL += sFilename+":"+FileUtilBasic.isLibExists(sFilename, sExtJREPath)+";";
            }
        }

        if(bGetListAllInstalledLib) {
            File fileExtJREPath = new File(sExtJREPath);
            String[] listLib = fileExtJREPath.list();
            sTargetURL += "&sListAllInstalledLib=";
            // list() rend null si le repertoire n'existe pas
            for (int i = 0; listLib != null && i < listLib.length; i++) {
                String sFilename = listLib[i];
                File file = new File(sExtJREPath+sFilename);
                System.out.println("lib installed "+file.getName());
                sTargetURL += sFilename+":"+file.length()+";";
            }
        }

        System.out.println("sRedirectUrl :"+sRedirectUrl);
        System.out.println("sTargetURL : "+sTargetURL);
        if(bRedirectUrl)
        try {
            URL url = new URL(sTargetURL);
            this.getAppletContext().showDocument(url, "_self");
            this.repaint();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }



    /**
     * Lit les proprietes systeme (Java, OS), calcule le chemin JAVA_HOME/lib/ext/
     * et affiche l'existence de chaque fichier a verifier.
     */
    public void verifySystem() {
        System.out.println("\n\nverifySystem\n");
        sFileSeparator =  System.getProperty("file.separator");
        sJavaVendor =  System.getProperty("java.vendor");
        sJavaVersion =  System.getProperty("java.version");
        sOsVersion=  System.getProperty("os.version");
        sOsArchitecture=  System.getProperty("os.arch");
        sOsName=  System.getProperty("os.name");
        sJavaHome = System.getProperty("java.home");
        sExtJREPath =sJavaHome+sFileSeparator+"lib"+sFileSeparator+"ext"+sFileSeparator;

        if(sarrCheckExtFile != null) {

            for (int i = 0; i < sarrCheckExtFile.length; i++) {
                String sFilename = sarrCheckExtFile[i];
                File file = new File(sExtJREPath+sFilename);
                System.out.println(file.getAbsolutePath()+" exists : "+file.exists());
            }
        }
    }


    /**
     * Methode utilitaire commune.
     */
    public static void displayOnPromptEnvironementVariables() {
        System.out.println("java.home: "+System.getProperty("java.home"));
        System.out.println("java.class.path: "+System.getProperty("java.class.path"));
        System.out.println("java.specification.version: "+System.getProperty("java.specification.version"));
        System.out.println("java.specification.vendor: "+System.getProperty("java.specification.vendor"));
        System.out.println("java.specification.name: "+System.getProperty("java.specification.name"));
        System.out.println("java.version: "+System.getProperty("java.version"));
        System.out.println("java.vendor: "+System.getProperty("java.vendor"));
        System.out.println("java.vendor.url: "+System.getProperty("java.vendor.url"));
        System.out.println("java.vm.specification.version: "+System.getProperty("java.vm.specification.version"));
        System.out.println("java.vm.specification.vendor: "+System.getProperty("java.vm.specification.vendor"));
        System.out.println("java.vm.specification.name: "+System.getProperty("java.vm.specification.name"));
        System.out.println("java.vm.version: "+System.getProperty("java.vm.version"));
        System.out.println("java.vm.vendor: "+System.getProperty("java.vm.vendor"));
        System.out.println("java.vm.name: "+System.getProperty("java.vm.name"));
        System.out.println("java.io.tmpdir: "+FileUtilBasic.getTempDir());
        System.out.println("java.class.version: "+System.getProperty("java.class.version"));
        System.out.println("os.name: "+System.getProperty("os.name"));
        System.out.println("os.arch: "+System.getProperty("os.arch"));
        System.out.println("os.version: "+System.getProperty("os.version"));
        System.out.println("file.separator: "+System.getProperty("file.separator"));
        System.out.println("path.separator: "+System.getProperty("path.separator"));
        System.out.println("line.separator: "+System.getProperty("line.separator"));
        System.out.println("user.name: "+System.getProperty("user.name"));
        System.out.println("user.home: "+System.getProperty("user.home"));
        System.out.println("user.dir: "+System.getProperty("user.dir"));
    }
}
