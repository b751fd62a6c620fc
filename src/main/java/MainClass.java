import com.elnovik.FT9xxSPI;
import com.elnovik.uart2spi.ui.MainUI;
import com.elnovik.uart2spi.ui.SerialPortChooserUI;
import com.elnovik.util.AppProperties;

import java.util.Properties;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Entry point of the UART-to-SPI application for FT9xx devices.
 */
public class MainClass {
               
    public static void main(String[] argv) {
        
        final Properties p = AppProperties.getProperties();

        // Print copyright info
        System.out.println(p.getProperty("elnovik.copyright"));
        
        // Apply the configured look-and-feel
        try {
            String lookAndFeel = p.getProperty("elnovik.app.look_and_feel", "system");
            // Lower-casing and trimming make the match tolerant, so " System " or "CROSS" still
            // select a look-and-feel; any other value keeps Swing's default.
            lookAndFeel = lookAndFeel.toLowerCase().trim();
            
            if (lookAndFeel.equals("system"))
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            
            else if (lookAndFeel.equals("cross") ||
                lookAndFeel.equals("crossplatform"))
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            
        } catch (UnsupportedLookAndFeelException ex) {
            // Look-and-feel failures are only printed, and startup continues with the current
            // look-and-feel.
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        
        // Show SerialPortChooserUI to get the chosen port
        
        final SerialPortChooserUI ui = new SerialPortChooserUI(p.getProperty("elnovik.appname"));
        
        final String port = ui.getChosenPort();

        if (port != null) {
            System.out.println("Using " + port);
            final FT9xxSPI spi = new FT9xxSPI();
            spi.open(port);

            final MainUI frame = new MainUI(p.getProperty("elnovik.appname"), spi);
            
            frame.showAndWaitForClose();
            
            spi.close();
        }
                        
    }
}
