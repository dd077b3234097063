package ralrinix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class n_assinapdf
{
    /**
     * Runs once when the class is initialized and loads each listed resource in list order before
     * any native method can be called. A missing resource or an IOException is only logged, so
     * initialization can finish with some libraries absent; the failure then surfaces as
     * UnsatisfiedLinkError on the first native call that needs them.
     */
    static
    {       
        // The entries are joined with commas and split again below, so a name must not contain a
        // comma or have spaces around it. Each entry is used verbatim as a resource name at the
        // classpath root.
        String strLibs  = "afc_pbx_DigSign.pbx"; 
        strLibs += ",afc_pbx_CC.pbx";
        strLibs += ",itextsharp.dll";
        strLibs += ",itextsharp.pdfa.dll";
        
        String libs[] = strLibs.split(",");
        
        URL[] lib = new URL[libs.length];
        
        try
        {
            for (int i = 0; i < libs.length; i++)
            {
                // The class loader resolves names from the classpath root without a leading slash.
                // It returns null when the resource is absent, which is handled below.
                lib[i] = n_assinapdf.class.getClassLoader().getResource(libs[i]);    
            }
            
            for (int i = 0; i < libs.length && i < lib.length; i++)
            {
                if (lib[i] != null) {
                    Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "URI = {0}", lib[i]);

                    try {
                        // A resource packed inside a jar has a "jar:" URL with no file on disk for
                        // System.load, so it is extracted first. The leading slash keeps
                        // Class.getResourceAsStream from resolving the name relative to this
                        // class's package.
                        if (lib[i].toString().toLowerCase().startsWith("jar:")) 
                        {
                            loadLibraryFromJar("/" + libs[i]);
                        }
                        else
                        {
                            // For a resource that is a plain file, the URL path goes straight to
                            // System.load, which requires an absolute path.
                            System.load(lib[i].getPath());
                            Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "Loaded afc_pbx_DigSign.pbx at: {0}", lib[i].getPath());                            
                        }
                    } catch (IOException ioe) {
                        // Only IOException is caught here, so one failed extraction skips just
                        // that library and the loop moves on to the next.
                        Logger.getLogger(n_assinapdf.class.getName()).log(Level.SEVERE, null, ioe);
                    }
                }
                else {
                    Logger.getLogger(n_assinapdf.class.getName()).log(Level.SEVERE, "O recurso {0} não foi encontrado", libs[i]);                
                }                     
            }            
        }
        catch(Exception e)
        {
            Logger.getLogger(n_assinapdf.class.getName()).log(Level.SEVERE, null, e);
            // The inner catch already takes IOException, so only unchecked exceptions reach this
            // point, such as IllegalArgumentException from loadLibraryFromJar. Rethrowing fails
            // class initialization with ExceptionInInitializerError and leaves later entries
            // unloaded. An UnsatisfiedLinkError from System.load is an Error, not an Exception,
            // and escapes both catches.
            throw e;
        }
    }
    
    /**
   * Loads library from current JAR archive
   * 
   * The file from JAR is copied into system temporary directory and then loaded. The temporary file is deleted after exiting.
   * 
   * @param path The filename in JAR. The path has to be absolute (start with "/").
   * @throws NullPointerException If path is null
   * @throws FileNotFoundException If the filename could not be found inside JAR or the temporary file does not exist
   * @throws IOException If the file failed to open
   * @throws IllegalArgumentException If the path is not absolute or if the filename is shorter than three characters
   */
    public static void loadLibraryFromJar(String path) throws IOException
    {
 
        if (!path.startsWith("/"))
        {
            throw new IllegalArgumentException("The path has to be absolute (start with '/').");
        }

        // Obtain filename from path
        String[] parts = path.split("/");
        // A trailing segment is required. "/x.dll" splits into ["", "x.dll"], while "/" splits
        // into an empty array and gives null, which is rejected below. Directories in the path are
        // dropped, so "/a/x.dll" and "/b/x.dll" map to the same temporary file.
        String filename = (parts.length > 1) ? parts[parts.length - 1] : null;

        // Split filename to prexif and suffix (extension)
        String prefix = "";
        String suffix = null;
        if (filename != null)
        {
            // This splits at the first dot only, so "itextsharp.pdfa.dll" gives prefix
            // "itextsharp" and suffix ".pdfa.dll".
            parts = filename.split("\\.", 2);
            prefix = parts[0];
            suffix = (parts.length > 1) ? "." + parts[parts.length - 1] : null;
        }

        // Check if the filename is okay
        if (filename == null || prefix.length() < 3)
        {
            throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
        }
 
        // Prepare temporary file
        File temp;
        // The directory name is fixed, so every run and every process on the machine shares the
        // same extracted files.
        File tempDir =  new File(System.getProperty("java.io.tmpdir") + "\\AIRC_Jar2Bin_CCDIGSING\\");
        
        if (!tempDir.exists()) {
            tempDir.setWritable(true);
            tempDir.mkdir();
            // deleteOnExit runs in reverse order of registration, so files registered later are
            // removed first and the directory is deleted once empty. It is only registered when
            // the directory did not exist beforehand.
            tempDir.deleteOnExit();
        }        
        
        temp = new File(tempDir.getAbsolutePath() + "\\" + filename);
        
        // createNewFile returns false when the file already exists. Such a file is not scheduled
        // for deletion and is reused, and it is overwritten below only if it is writable.
        if (temp.createNewFile()) {
            temp.deleteOnExit(); 
        }                

        if (!temp.exists())
        {
            throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
        }
 
        // Copy the data only if the temporary file can be written
        if (temp.canWrite())
        {
            // Prepare buffer for data copying
            byte[] buffer = new byte[1024];
            int readBytes;
 
            // Open and check input stream
            InputStream is = n_assinapdf.class.getResourceAsStream(path);
            // getResourceAsStream returns null for a missing name. This throw happens before the
            // try block, so the FileNotFoundException handler below does not catch it and it
            // reaches the caller.
            if (is == null)
            {
                throw new FileNotFoundException("File " + path + " was not found inside JAR.");
            }
 
            // Open output stream and copy data between source file in JAR and the temporary file
            try (OutputStream os = new FileOutputStream(temp)) {
                // This copies in 1024-byte chunks until read returns -1. Opening the
                // FileOutputStream truncates any existing file first, so a shorter resource leaves
                // no stale tail.
                while ((readBytes = is.read(buffer)) != -1) {
                    os.write(buffer, 0, readBytes);
                } 
            } 
            catch (FileNotFoundException fnfe) {
                // If the temporary file cannot be opened for writing, the failure is only logged
                // and the file already on disk is loaded as is. Other IOExceptions from the copy
                // propagate after the input stream is closed.
                Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, fnfe.getMessage()); 
            } finally {
                // Close the input stream
                is.close();
            }        
        }
 
        // Finally, load the library
        System.load(temp.getAbsolutePath());
        Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "Loaded afc_pbx_DigSign.pbx from jar at: {0}", temp.getAbsolutePath());        
    }

    /**
     * All three fields are final, so this constructor is the only place Java code sets them.
     */
    public n_assinapdf() {
        Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "n_assinapdf");
        m_pCertData = null;
        m_tamCertData = 0;
        m_pedeCert = true;
    }

    /**
     * Every method below is implemented in the libraries loaded by the static block, and a call
     * whose symbol none of them provides throws UnsatisfiedLinkError. Each overload of a name adds
     * one trailing parameter to the previous one.
     */
    public native boolean of_verificaObject();

    public native int of_assina(String ficheiro, boolean ltv);

    public native int of_assina(String ficheiro, boolean ltv, boolean allfields);

    public native int of_assina(String ficheiro, boolean ltv, boolean allfields, Date data);

    public native int of_assina(String ficheiro, boolean ltv, boolean allfields, Date data, String razao);

    public native int of_assina(String ficheiro, boolean ltv, boolean allfields, Date data, String razao, String local);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco, String razao);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco, String razao, String local);

    public native int of_assinaMultiplosPdfs(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco, String razao, String local, String contato);

    public native int of_assinaMultiplosPdfsPos(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly);

    public native int of_assinaMultiplosPdfsPos(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc);

    public native int of_assinaMultiplosPdfsPos(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco);

    public native int of_assinaMultiplosPdfsPos(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco, String razao);

    public native int of_assinaMultiplosPdfsPos(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco, String razao, String local);

    public native int of_assinaMultiplosPdfsPos(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco, String razao, String local, String contato);

    public native int of_assinaMultiplosPdfsPosField(String ficheiroArray[], String path, boolean ltv, boolean allfields, boolean cc, String fieldName, String reason, String location, String contato);

    public native int of_assinaio(String input, String output, boolean ltv);

    public native int of_assinaio(String input, String output, boolean ltv, boolean allfields);

    public native int of_assinaio(String input, String output, boolean ltv, boolean allfields, Date data);

    public native int of_assinaio(String input, String output, boolean ltv, boolean allfields, Date data, String razao);

    public native int of_assinaio(String input, String output, boolean ltv, boolean allfields, Date data, String razao, String local);


    /**
     * The variants ending in "ex" declare n_digsignexception, while the ones above declare no
     * checked exception.
     */
    public native int of_assinaex(String ficheiro, boolean ltv) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data, String razao) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data, String razao, String local) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data, String razao, String local, String contato) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data, String razao, String local, String contato, String photoCardNumber) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data, String razao, String local, String contato, String photoCardNumber, String cleanIndications) throws n_digsignexception;

    public native int of_assinaex(String ficheiro, boolean ltv, boolean allfields, Date data, String razao, String local, String contato, String photoCardNumber, String cleanIndications, String nameToSign) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco, String razao) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco, String razao, String local) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsex(String ficheiroArray[], String path, boolean ltv, boolean allfields, int position, boolean cc, boolean paginaBranco, String razao, String local, String contato) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosex(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosex(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosex(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosex(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco, String razao) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosex(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco, String razao, String local) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosex(String ficheiroArray[], String path, boolean ltv, boolean allfields, double llx, double lly, boolean cc, boolean paginaBranco, String razao, String local, String contato) throws n_digsignexception;

    public native int of_assinaMultiplosPdfsPosFieldex(String ficheiroArray[], String path, boolean ltv, boolean allfields, boolean cc, String fieldName, String reason, String location, String contato) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data, String razao) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data, String razao, String local) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data, String razao, String local, String contato) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data, String razao, String local, String contato, String photoCardNumber) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data, String razao, String local, String contato, String photoCardNumber, String cleanIndications) throws n_digsignexception;

    public native int of_assinaioex(String input, String output, boolean ltv, boolean allfields, Date data, String razao, String local, String contato, String photoCardNumber, String cleanIndications, String nameToSign) throws n_digsignexception;

    public native boolean of_isAssinado(String ficheiro);

    public native boolean of_isAssinadoex(String ficheiro) throws n_digsignexception;

    public native String of_carregaCertificado() throws n_digsignexception;

    public native int of_libertaCertificado() throws n_digsignexception;

    public native int of_listaCertificados(String certificados[][]) throws n_digsignexception;

    public native int of_listaCertificados(String certificados[][], boolean nrs) throws n_digsignexception;

    public native int of_listaCertificadosSerials(String certificados[][], boolean smartcard) throws n_digsignexception;

    public native String of_carregaCertificado(String certThumb) throws n_digsignexception;

    public native String of_carregaCertificadoCC() throws n_digsignexception;

    public native String of_carregaCertificadoSerial(String serial) throws n_digsignexception;

    public native int of_carregaCertificadoSubjectIssuerId(String subject, String issuer[], String certID[], String serial[]) throws n_digsignexception;

    public native int of_setPedeCertificado(boolean option) throws n_digsignexception;

    public native int of_assinainserecampoex(String ficheiro) throws n_digsignexception;

    public native int of_assinainserecampoex(String ficheiro, String fieldName) throws n_digsignexception;

    public native int of_assinainserecampoex(String ficheiro, String fieldName, String reason) throws n_digsignexception;

    public native int of_assinaioinserecampoex(String input, String output) throws n_digsignexception;

    public native int of_assinaioinserecampoex(String input, String output, String fieldName) throws n_digsignexception;

    public native int of_assinaioinserecampoex(String input, String output, String fieldName, String reason) throws n_digsignexception;

    public native int of_listaCamposAssinaBranco(String ficheiro, String campos[][]) throws n_digsignexception;

    public native String of_obtemIdCertificadoSel() throws n_digsignexception;

    public native String of_obtemSerialCertificadoSel() throws n_digsignexception;

    public native int of_listaCamposAssina(String ficheiro, String campos[][]) throws n_digsignexception;

    public native int of_numPaginasPdf(String ficheiro) throws n_digsignexception;
    private final byte m_pCertData[];
    private final long m_tamCertData;
    private final boolean m_pedeCert;

}
