/*
 * Saves and restores a Vector of AIRCFile objects with Java serialization, using a dump file whose
 * path is java.io.tmpdir followed by AIRC, AIRCtray and aircfiles.dump. dumpVectorToFile writes
 * that file, and loadVectorFromFile reads it back through a class filter. Neither method throws:
 * each failure is logged.
 */
package pt.airc.tray.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.models.AIRCFile;

public class VectorUtil
{
    private static final Logger LOGGER = LoggerFactory.getLogger(VectorUtil.class.getCanonicalName());

    /**
     * The filter allows classes in the java.base module and in pt.airc.tray and its subpackages,
     * and "!*" rejects every other class.
     */
    private static final ObjectInputFilter DUMP_FILTER = ObjectInputFilter.Config.createFilter("java.base/*;pt.airc.tray.**;!*");

    private VectorUtil()
    {
        throw new UnsupportedOperationException();
    }

    public static void dumpVectorToFile(Vector<AIRCFile> vector)
    {
        // An existing dump is overwritten. If the directory is missing, the stream cannot be
        // opened, so only a log entry results.
        File f = new File("".concat(System.getProperty("java.io.tmpdir")).concat("AIRC").concat(File.separator).concat("AIRCtray").concat(File.separator).concat("aircfiles.dump"));

        try (FileOutputStream fos = new FileOutputStream(f);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             ObjectOutputStream oos = new ObjectOutputStream(bos))
        {
            oos.writeObject(vector);
        }
        catch(Exception ex)
        {
            LOGGER.error("Exception occurred while dumping vector to file", ex);
        }
    }
    
    public static Vector<AIRCFile> loadVectorFromFile()
    {
        // This empty vector is returned whenever the file cannot be opened or read.
        Vector<AIRCFile> vector = new Vector<>();
        
        File f = new File("".concat(System.getProperty("java.io.tmpdir")).concat("AIRC").concat(File.separator).concat("AIRCtray").concat(File.separator).concat("aircfiles.dump"));
        
        try(FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(bis))
        {
            // The filter must be set before the first readObject call, so it covers every class in
            // the stream.
            ois.setObjectInputFilter(DUMP_FILTER);
            // A missing file already makes the FileInputStream constructor throw. That case
            // reaches the catch block and returns the empty vector.
            if(f.exists())
            {
                // The cast is unchecked, so element types are not verified here.
                vector = (Vector<AIRCFile>)ois.readObject();
            }
        }
        catch(Exception ex)
        {
            LOGGER.error("Exception occurred while loading vector from file", ex);
        }
        
        return vector;
    }
}
