package fenlevex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class n_pbni_airc_cc{
    
    
    static{
        // Runs once, when the class is initialized, so the library is loaded before any native
        // method can be called. If the resource is not found, nothing is loaded and no error is
        // raised here. The first native call then fails with UnsatisfiedLinkError.
        try{
            URL resultURI = n_pbni_airc_cc.class.getClassLoader().getResource("afc_pbx_CC.pbx");

            if (resultURI != null) {
                Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.INFO, "URI = {0}", resultURI);
                try{
                    // System.load needs a file system path, and a resource inside a JAR has none,
                    // so it is first copied out to a temporary file.
                    if (resultURI.toString().toLowerCase().startsWith("jar:")) {
                        loadLibraryFromJar("/afc_pbx_CC.pbx");
                    }else{
                        // The URL's path is encoded (%20 for a space): the File of its URI decodes it.
                        System.load(new File(URI.create(resultURI.toString())).getPath());
                        Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.INFO, "Loaded afc_pbx_CC.pbx at: {0}", resultURI.getPath());
                    }
                }catch(IOException ioe){
                    // Extraction failures are logged and not rethrown, so class initialization
                    // still completes without the library.
                    Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.SEVERE, null, ioe);
                }
            }
        }catch (Exception ex){
            // Only unchecked exceptions can reach this point. Rethrowing them from a static
            // initializer fails class initialization with ExceptionInInitializerError, and later
            // uses of the class throw NoClassDefFoundError.
            Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }     
    }

     /**
     * Loads library from current JAR archive
     * <p>
     * The file from JAR is copied into a folder inside the system temporary directory and then loaded.
     * A newly created temporary file is deleted after exiting.
     * 
     * @param path The path of file inside JAR as absolute path (beginning with '/'), e.g. /package/File.ext
     * @throws IOException If temporary file creation or read/write operation fails
     * @throws FileNotFoundException If the temporary file does not exist or the source file (param path) is not inside the JAR
     * @throws IllegalArgumentException If the path is not absolute or if the filename prefix is shorter than three characters
     */
    public static void loadLibraryFromJar(String path) throws IOException {

        // Check that the path is absolute
        if (!path.startsWith("/")) {
            // Throws before anything is created on disk.
            throw new IllegalArgumentException("The path has to be absolute (start with '/').");
        }

        // Obtain filename from path
        String[] parts = path.split("/");
        // The last path segment is the file name, e.g. "/afc_pbx_CC.pbx" splits to "" and
        // "afc_pbx_CC.pbx". A path of "/" alone splits to an empty array, which gives null.
        String filename = (parts.length > 1) ? parts[parts.length - 1] : null;

        // Split filename to get the prefix
        String prefix = "";
        if (filename != null) {
            // Limit 2 splits at the first dot only, so "afc_pbx_CC.pbx" gives prefix "afc_pbx_CC"
            // and "a.b.c" gives "a".
            parts = filename.split("\\.", 2);
            prefix = parts[0];
        }

        // Check if the filename is okay
        if (filename == null || prefix.length() < 3) {
            // Rejects a missing file name and a prefix under three characters, e.g. "/ab.so".
            throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
        }


        // Prepare temporary file
        File temp = Files.createTempDirectory("AIRC_Jar2Bin_CCDIGSING").toFile();
        // deleteOnExit removes entries in reverse order of registration. The file registered below
        // is therefore deleted first, so this directory is empty when its turn comes.
        temp.deleteOnExit();

        // The library keeps its original file name inside a fresh, uniquely named directory.
        temp = new File(temp, filename);

        // Registered for deletion only if this call created the file. False means the file already
        // existed.
        if (temp.createNewFile()) {
            temp.deleteOnExit();
        }

        if (!temp.exists()) {
            throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
        }

        // Only copy the library when the temporary file can be written
        if (temp.canWrite()) {
            // Prepare buffer for data copying
            byte[] buffer = new byte[1024];
            int readBytes;

            // Open and check input stream
            InputStream is = n_pbni_airc_cc.class.getResourceAsStream(path);
            // The leading '/' makes this resolve from the class path root rather than from this
            // class's package.
            if (is == null) {
                throw new FileNotFoundException("File " + path + " was not found inside JAR.");
            }

            try {
                // Open output stream and copy data between source file in JAR and the temporary file
                try (OutputStream os = new FileOutputStream(temp)) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((readBytes = is.read(buffer)) != -1) {
                        os.write(buffer, 0, readBytes);
                    }
                }
            }catch(FileNotFoundException fnfe){
                // A failure to open the temporary file for writing is logged at INFO and not
                // rethrown. The load below still runs.
                Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.INFO, fnfe.getMessage());
            } finally {
                // Closes the JAR stream on every path, including a failed copy.
                is.close();
            }
        }

        // Finally, load the library
        System.load(temp.getAbsolutePath());
        Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.INFO, "Loaded afc_pbx_CC.pbx from jar at: {0}", temp.getAbsolutePath());
    }
        
    /**
     * By the time any instance exists, the static initializer has already run.
     */
    public n_pbni_airc_cc(){
        Logger.getLogger(n_pbni_airc_cc.class.getName()).log(Level.INFO, "n_pbni_airc_cc");
    }
      
    // --- CC card functions ---
    public native long     of_verifyPIN(byte ref, String pass, long[] tries) throws n_ccexception;
    public native long     of_changePIN(byte ref, String oldpass, String newpass, long[] tries) throws n_ccexception;
    public native long     of_unblockPIN(byte ref, String code, String newpin, long[] tries) throws n_ccexception;
    public native long     of_isActivated(long[] tries) throws n_ccexception;    
    public native long     of_init(String Language) throws n_ccexception;
    public native long     of_exit(long l) throws n_ccexception;    
    public native long     of_setAutoInit(boolean Init) throws n_ccexception;
    public native boolean  of_getAutoInit() throws n_ccexception;    
    public native long     of_setCardReaderName(String NewName) throws n_ccexception;
    public native String   of_getCardReaderName() throws n_ccexception; 
    public native long     of_getSCardReaderNameList(String[][] ReadersNameList) throws n_ccexception;
    public native long     of_getSCardNameList(String[][] CardsNameList) throws n_ccexception;
                                                                                           
    public native long     of_waitForSCard(String[] ReadersNames, long Timeout, String[] ReaderWaitReaderloaded) throws n_ccexception;
    public native boolean  of_loadCC() throws n_ccexception;
    
    //Inicialização dos objetos de acesso de leitura dos dados do cartão
    public native n_pteid_addr  of_getPTEID_AddrObj() throws n_ccexception;
    /**
     * Each returns an object of one of this package's record classes, built on the native side.
     */
    public native n_pteid_id    of_getPTEID_IdObj() throws n_ccexception;
    public native n_pteid_pin[] of_getPTEID_PinsObj() throws n_ccexception;
    public native n_pteid_pic   of_getPTEID_PicObj() throws n_ccexception;
    // -------------------------------------------------------------------------
   
    //Native Method - DigSignBatch
    public native int of_assinaMultiplosPdfs(String[] files, String location,        //0 - Files = Ficheiros a assinar - Files, 1 - Location = Localização,
                                             boolean assScrImage, long page, long x, //2 - assScrImage (SigImage) = True, 3 - Page = Página onde será incerida a imagem, 4 - X = Ponto X onde será inserida a imagem
                                             boolean rebuildFiles, boolean isVisible,//5 - rebuildFiles (RebuildFile) = Reconstruir ficheiro, 6 - isVisible (UnsignedVisible) = Não assinar o ficheiro, alterar somente a estrutura (Change Structure not Sign)
                                             boolean vWeek,                          //7 - vWeek (boldTextWeek) = Assinatura em duas linhas
                                             String dataStr, String psFile,          //8 - dataStr (SigNotes) = Contacto, 9 - psFile (outputPath) = Path  dos ficheiros gerados
                                             String extraParam) throws n_ccexception;//10 - extraParam
    
    /**
     * Same number of arguments as the overload above. The sixth argument decides which one is
     * called: a double y here, the boolean rebuildFiles there. This one has no vWeek flag.
     */
    public native int of_assinaMultiplosPdfs(String[] files, String location,        //0 - Files = Ficheiros a assinar - Files, 1 - Location = Localização,
                                             boolean assScrImage, long page, double x, double y, //2 - assScrImage (SigImage) = True, 3 - Page = Página onde será incerida a imagem, 4 - X = Posição horizontal onde será inserida a imagem, 5- Y = Posição vertical
                                             boolean rebuildFiles, boolean isVisible,//6 - rebuildFiles (RebuildFile) = Reconstruir ficheiro, 7 - isVisible (UnsignedVisible) = Não assinar o ficheiro, alterar somente a estrutura (Change Structure not Sign)
                                             String dataStr, String psFile,          //8 - dataStr (SigNotes) = Contacto, 9 - psFile (outputPath) = Path  dos ficheiros gerados
                                             String extraParam) throws n_ccexception;//10 - extraParam
    
    
 }
