/*
 * Loads a fixed list of native libraries from the classpath and declares the native entry points
 * for signing PDFs, handling certificates and signature fields, and setting timestamp options. The
 * static block runs once, before any constructor or native call. For each library it finds, it
 * either loads the file in place or, when the library sits inside a jar, hands it to
 * loadLibraryFromJar, which copies it into a shared temp directory and loads the copy. A missing
 * library or an IOException is logged and the next name is tried; other failures stop class
 * initialization. Instances hold read-only defaults exposed through Lombok getters.
 */
package ralrinix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import lombok.Getter;

/**
 * All of the signing, certificate, signature-field and timestamp operations are native methods;
 * the Java side only loads libraries, sets the defaults below and exposes them through getters.
 */
public class n_assinapdf {
    
    /**
     * Certificate bytes, null after construction; Lombok generates getM_pCertData() for it, and
     * being final it is never reassigned from Java.
     */
    @Getter
    private final byte[] m_pCertData;
    
    /**
     * Length paired with m_pCertData, set to 0 by the constructor to match the null array.
     */
    @Getter
    private final long m_tamCertData;
    
    /**
     * True after construction; for a boolean field Lombok names the getter isM_pedeCert().
     */
    @Getter
    private final boolean m_pedeCert;
    
    /**
     * Set to 10000 by the constructor, the same value for every instance.
     */
    @Getter
    private final long m_tsaTimeOut; 
    
    /**
     * Timestamp insertion is off and the URL list below is null after construction, so a caller
     * reading getM_strTimeStampUrls() must handle null.
     */
    @Getter
    private final boolean m_bInsertTimeStamp;
    
    @Getter
    private final String[] m_strTimeStampUrls;
    
    static {
        // Five resource names, processed in this order; each is looked up by the same name at the
        // classpath root.
        String[] libs = "afc_pbx_DigSign.pbx,afc_pbx_CC.pbx,itextsharp.dll,itextsharp.pdfa.dll,iTextSharpUtils.dll".split(",");
        URL[] lib = new URL[libs.length];
        try{
            //Extrair as bibliotecas do jar e carregar.
            for(int i = 0; i < libs.length; i++){
                // getResource returns null when a name is absent; that entry is reported at the
                // null check below instead of stopping this loop, so one missing library does not
                // block the lookup of the others.
                lib[i] = n_assinapdf.class.getClassLoader().getResource(libs[i]);
            }

            // Both arrays have the same length, so this visits every name once, pairing each with
            // the URL found for it.
            for(int i = 0; i < libs.length && i < lib.length; i++){
                if(lib[i] != null){
                    Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "URI = {0}", lib[i]);

                    try {
                        // A jar: URL names an entry inside an archive, which System.load cannot
                        // open, so the bytes must first be copied to a real file; the leading
                        // slash makes the later getResourceAsStream lookup start at the classpath
                        // root, matching the class loader lookup above.
                        if(lib[i].toString().toLowerCase().startsWith("jar:")){
                            loadLibraryFromJar("/" + libs[i]);
                        } else {
                            // Outside a jar, the resource URL already points at a real file, so
                            // its path, decoded from the URL (%20 for a space), is loaded directly.
                            System.load(new File(URI.create(lib[i].toString())).getPath());
                            Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "Loaded afc_pbx_DigSign.pbx at: {0}", lib[i].getPath());
                        }
                        
                    } catch (IOException ioe) {
                        // An extraction or copy failure for one library is logged and the loop
                        // moves on to the next name, so class initialization still completes.
                        Logger.getLogger(n_assinapdf.class.getName()).log(Level.SEVERE, null, ioe);
                    }

                } else {
                    // A missing resource is only logged and skipped; initialization goes on with
                    // the remaining names.
                    Logger.getLogger(n_assinapdf.class.getName()).log(Level.SEVERE, "O recurso {0} n\u00e3o foi encontrado", libs[i]);
                }
            }
        }
        catch (Exception e) {
            Logger.getLogger(n_assinapdf.class.getName()).log(Level.SEVERE, null, e);
            // Outside the inner catch the try body throws no checked exception, so only unchecked
            // exceptions reach here and Java allows rethrowing them from a static block; the class
            // then fails to initialize and later uses of it fail too. Errors such as
            // UnsatisfiedLinkError from System.load are not Exceptions, bypass this catch, and
            // also end initialization.
            throw e;
        }
    }
        
    /**
     * Copies a classpath resource to a file under the temp directory and loads it with
     * System.load. path must start with '/', and the part after the last '/' needs at least three
     * characters before its first dot.
     */
    public static void loadLibraryFromJar(String path) throws IOException {
        // We need to now copy it to a temp file.
        if(!path.startsWith("/")) { throw new IllegalArgumentException("The path has to be absolute (start with '/')."); }
        
        // Obtain filename from path 
        String[] parts = path.split("/");
        // For "/itextsharp.dll", split gives ["", "itextsharp.dll"], so the last element is the
        // file name; for "/" split drops the trailing empty strings and returns an empty array,
        // leaving filename null and triggering the exception below.
        String filename = (parts.length > 1)? parts[parts.length - 1] : null;
        
        // Split filename to get the prefix (prefix cannot be shorter than 3)
        String prefix = "";

        if (filename != null){
            // Limit 2 splits only at the first dot. For example, "itextsharp.pdfa.dll" gives
            // prefix "itextsharp".
            parts = filename.split("\\.", 2);
            prefix = parts[0];
        }
        
        // Check if the filename is okay
        if (filename == null || prefix.length() < 3) {
            // For example "/ab.dll" gives prefix "ab", length 2, and is rejected; every name in
            // the static list passes.
            throw new IllegalArgumentException("The filename has to be at least 3 characters long.");
        }
        
         // A fixed subdirectory of java.io.tmpdir, joined with backslash separators and shared by
         // every extracted library and by later runs.
         File tempDir = new File(System.getProperty("java.io.tmpdir") + "\\AIRC_Jar2Bin_CCDIGSING\\");
        if(!tempDir.exists()){
            tempDir.setWritable(true);
            tempDir.mkdir();
            //Apaga o diretório quando a JVM terminar.
            tempDir.deleteOnExit();
        }

        // Prepare temporary file
        File temp = new File(tempDir.getAbsolutePath() + "\\" + filename);
        // createNewFile returns false when the file already exists, for example from an earlier
        // run, so only a file created now is marked for deletion at exit; an existing file is
        // reused and overwritten below if writable.
        if (temp.createNewFile()) {
            temp.deleteOnExit();
        }
 
        // Covers the case where creation failed and no earlier file exists, so the method stops
        // here instead of calling System.load on a missing path.
        if (!temp.exists()) {
            throw new FileNotFoundException("File " + temp.getAbsolutePath() + " does not exist.");
        }
 
        // Prepare buffer for data copying
        if (temp.canWrite()) {
            // If the file is not writable this whole copy block is skipped and whatever file is
            // already there gets loaded at the end.
            byte[] buffer = new byte[1024];
            int readBytes;

            // The absolute path resolves from the classpath root, the same place the static block
            // found the resource; null here means nothing is copied and the method fails.
            InputStream is = n_assinapdf.class.getResourceAsStream(path);
            if (is == null) {
                throw new FileNotFoundException("File " + path + " was not found inside JAR.");
            }

            try {

                // Open and prepare output stream

                try (OutputStream os = new FileOutputStream(temp)) {
                    // Copy file content
                    while ((readBytes = is.read(buffer)) != -1) {
                        // Writes only readBytes bytes, so a short last read of, say, 300 bytes
                        // does not write stale data from the rest of the 1024-byte buffer.
                        os.write(buffer, 0, readBytes);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                // A FileNotFoundException from opening the output stream, e.g. when the file
                // cannot be opened for writing, is only logged at INFO and the method still loads
                // the file as it stands; other IOExceptions from read or write propagate after the
                // finally closes the input stream.
                Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, fnfe.getMessage());
            } finally {
                // Close streams
                is.close();
            }
        }
        
        // System.load needs an absolute path, hence getAbsolutePath; a load failure raises
        // UnsatisfiedLinkError, which is not an IOException and so passes through the caller's
        // IOException catch.
        System.load(temp.getAbsolutePath());
        Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "Loaded afc_pbx_DigSign.pbx from jar at: {0}", temp.getAbsolutePath());                    
    }
    
    /**
     * Every construction assigns the same defaults, and the final fields cannot be reassigned from
     * Java afterwards.
     */
    public n_assinapdf() {
        Logger.getLogger(n_assinapdf.class.getName()).log(Level.INFO, "n_assinapdf");
        this.m_pCertData = null;
        this.m_tamCertData = 0L;
        this.m_pedeCert = true;
        this.m_tsaTimeOut = 10000;
        this.m_bInsertTimeStamp = false;
        this.m_strTimeStampUrls = null;
    }

    
    /**
     * Native methods have no Java body; the JVM links each to a function in an already loaded
     * native library on its first call and throws UnsatisfiedLinkError if none matches.
     */
    public native boolean of_verificaObject();
    /**
     * The of_assina overloads differ only by trailing arguments, growing from the file name and
     * doRubrica up to date, reason and location; none of these forms declares n_digsignexception.
     */
    public native int of_assina(String pdfFilename, boolean doRubrica);
    public native int of_assina(String pdfFilename, boolean doRubrica, boolean doCreateNewFile);
    public native int of_assina(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura);
    public native int of_assina(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao);
    public native int of_assina(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura);
    /**
     * Batch forms take an array of PDF paths plus repositorySigOut; each longer overload adds one
     * trailing parameter, ending with motivo, local and contacto.
     */
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename, String motivo);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename, String motivo, String local);
    public native int of_assinaMultiplosPdfs(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename, String motivo, String local, String contacto);
    /**
     * Pos variants take xNovo and yNovo double coordinates where the batch forms take pagRubrica,
     * then add the same optional trailing flags and texts.
     */
    public native int of_assinaMultiplosPdfsPos(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo);
    public native int of_assinaMultiplosPdfsPos(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack);
    public native int of_assinaMultiplosPdfsPos(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename );
    public native int of_assinaMultiplosPdfsPos(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename , String motivo);
    public native int of_assinaMultiplosPdfsPos(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename , String motivo, String local);
    public native int of_assinaMultiplosPdfsPos(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename , String motivo, String local, String contacto);
    /**
     * This form takes a field name and an append flag where the Pos forms take coordinates.
     */
    public native int of_assinaMultiplosPdfsPosField(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, boolean append, String field, String motivo, String local, String contacto);
    /**
     * io variants take separate input and output paths instead of a single pdfFilename.
     */
    public native int of_assinaio(String pdfIn, String pdfOut, boolean doRubrica);
    public native int of_assinaio(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile);
    public native int of_assinaio(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura);
    public native int of_assinaio(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao);
    public native int of_assinaio(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura);
    
    /**
     * The ex variants mirror the forms above but declare the checked n_digsignexception, so
     * callers must catch or propagate it; the longest overloads also take nomeFicheiroPKCS and
     * password.
     */
    public native int of_assinaex(String pdfFilename, boolean doRubrica) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario, String nomeCampo) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario, String nomeCampo, String nomeFicheiroPKCS) throws n_digsignexception;
    public native int of_assinaex(String pdfFilename, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario, String nomeCampo, String nomeFicheiroPKCS, String password) throws n_digsignexception;
    
    /**
     * Batch, position and field forms with the same parameter lists as their non-ex counterparts,
     * each declaring n_digsignexception.
     */
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename, String motivo) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename, String motivo, String local) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, int pagRubrica, boolean doOnelevelBack, boolean appendDateInFilename, String motivo, String local, String contacto) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename ) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename , String motivo) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename , String motivo, String local) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, double xNovo, double yNovo, boolean doOnelevelBack, boolean appendDateInFilename , String motivo, String local, String contacto) throws n_digsignexception;
    public native int of_assinaMultiplosPdfsPosFieldex(String[] pdfs, String repositorySigOut, boolean doRubrica, boolean doCreateNewFile, boolean append, String field, String motivo, String local, String contacto) throws n_digsignexception;
    /**
     * Input/output forms that declare the exception, extended up to nomeCampo, nomeFicheiroPKCS
     * and password like of_assinaex.
     */
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario, String nomeCampo) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario, String nomeCampo, String nomeFicheiroPKCS) throws n_digsignexception;
    public native int of_assinaioex(String pdfIn, String pdfOut, boolean doRubrica, boolean doCreateNewFile, Date dataAssinatura, String razao, String localAssinatura, String contatoSignatario, String nomeCampo, String nomeFicheiroPKCS, String password) throws n_digsignexception;
    
    /**
     * The one-argument of_isAssinado declares no checked exception, while the two-argument
     * overload below declares n_digsignexception despite lacking the ex suffix, so its callers
     * must handle it.
     */
    public native boolean of_isAssinado(String pdfFilename);
    public native boolean of_isAssinadoex(String pdfFilename) throws n_digsignexception;
    public native boolean of_isAssinado(String pdfFilename, String signatureFieldName) throws n_digsignexception;
    
    /**
     * Certificate selection overloads take no argument, an id, a serial number, or use the
     * CC-suffixed form, each returning a String.
     */
    public native String of_carregaCertificado() throws n_digsignexception;
    public native int of_libertaCertificado() throws n_digsignexception;
    /**
     * Java arrays are passed by reference, so native code can fill the elements of
     * listaCertificados for the caller to read after the call; the same holds for the array
     * parameters further down.
     */
    public native int of_listaCertificados(String[][] listaCertificados) throws n_digsignexception;
    public native int of_listaCertificados(String[][] listaCertificados, boolean apenasValidos) throws n_digsignexception;
    public native int of_listaCertificadosSerials(String[][] listaCertificados, boolean apenasValidos) throws n_digsignexception;
    public native String of_carregaCertificado(String id) throws n_digsignexception;
    public native String of_carregaCertificadoCC() throws n_digsignexception;
    public native String of_carregaCertificadoSerial(String serialNumber) throws n_digsignexception;
    /**
     * certificadoSubject, certificadoIssuer and certificadoID are String arrays that can likewise
     * carry values back from native code.
     */
    public native int of_carregaCertificadoSubjectIssuerId(String id, String[] certificadoSubject, String[] certificadoIssuer, String[] certificadoID) throws n_digsignexception;
    /**
     * The Java code does not update the final m_pedeCert field from this call; it keeps its
     * constructor value.
     */
    public native int of_setPedeCertificado(boolean pedeCert) throws n_digsignexception;
    
    /**
     * Field insertion forms grow from just the field to add, to the file to add it to, to a
     * separate output file.
     */
    public native int of_assinainserecampoex(String campoAAdicionar) throws n_digsignexception;
    public native int of_assinainserecampoex(String campoAAdicionar, String ficheiroAInserirCampo) throws n_digsignexception;
    public native int of_assinainserecampoex(String campoAAdicionar, String ficheiroAInserirCampo, String ficheiroOut) throws n_digsignexception;
    public native int of_assinaioinserecampoex(String origem, String destino) throws n_digsignexception;
    public native int of_assinaioinserecampoex(String origem, String destino, String fieldName) throws n_digsignexception;
    public native int of_assinaioinserecampoex(String origem, String destino, String fieldName, String pageAndPos) throws n_digsignexception;
    
    /**
     * These queries take caller-supplied arrays such as signatureFields, numPage and signaturePos,
     * which native code can fill like the certificate lists.
     */
    public native int of_listaCamposAssinaBranco(String pdfPath, String[][] signatureFields) throws n_digsignexception;
    public native String of_obtemIdCertificadoSel() throws n_digsignexception;
    public native String of_obtemSerialCertificadoSel() throws n_digsignexception;
    public native int of_listaCamposAssina(String pdfPath, String[][] signatureFields) throws n_digsignexception;
    public native int of_numPaginasPdf(String pdfPath) throws n_digsignexception;
    public native int of_numPaginasPdf(String pdfPath, int numPageRef, long[][] numPage) throws n_digsignexception;
    public native int of_posicaoCampoAssinaturaPdf(String pdfPath, String signatureFieldName, float[][] signaturePos) throws n_digsignexception;
      
    /**
     * Timestamp options go through native setter and getter pairs, separate from the final
     * m_bInsertTimeStamp, m_strTimeStampUrls and m_tsaTimeOut fields, which keep their constructor
     * values in Java.
     */
    public native int of_setInsertTimeStamp(boolean bInsertTimeStamp) throws n_digsignexception;
    public native boolean of_getInsertTimeStamp() throws n_digsignexception;
    public native int of_setTimeStampUrl(String[] strTimeStampUrls) throws n_digsignexception;
    public native String[] of_getTimeStampUrl() throws n_digsignexception;
    public native int of_setTsaTimeOut(long tsaTimeOut) throws n_digsignexception;
    public native long of_getTsaTimeOut() throws n_digsignexception;
}
