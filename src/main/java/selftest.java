import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.TextField;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class selftest extends Applet {
  Button selfTest = new Button("Perform Self Test");
  TextField txtTest = new TextField(10);
  TextField txtTestmV = new TextField(10);
  TextField txtTestTemp = new TextField(10);
  String file = new String("");

  public boolean action(Event e, Object o) {
    if (o.equals("Perform Self Test")) {

      txtTest.setText("");
      txtTestmV.setText("");
      txtTestTemp.setText("");
      almdlg p = new almdlg("Self Test", "Do you want to perform selftest?", true);

      Point loc = selfTest.getLocationOnScreen();
      // The dialog opens 20 pixels left of and 40 pixels below the button.
      p.setLocation(loc.x - 20, loc.y + 40);
      p.show();
      // The answer is read after show() returns.
      if (p.getAnswer() == true) {
        // Keys k1, k2 and k3 fill the three fields in order.
        Hashtable ht = parseData(getData());
        String Value = (String) ht.get("k1");
        txtTest.setFont(new Font("Times-Roman", Font.PLAIN, 12));
        txtTest.setForeground(Color.red);
        txtTest.setText(Value);
        Value = (String) ht.get("k2");
        txtTestmV.setFont(new Font("Times-Roman", Font.PLAIN, 12));
        txtTestmV.setForeground(Color.red);
        txtTestmV.setText(Value);
        Value = (String) ht.get("k3");
        txtTestTemp.setFont(new Font("Times-Roman", Font.BOLD, 12));
        txtTestTemp.setForeground(Color.blue);
        txtTestTemp.setText(Value);
     } 
    }
    // Returning true marks the event as handled, so it is not passed to the parent.
    return true;
  }

  // Read data from file or CGI program
  public synchronized String getData() {
    InputStream is = null;       
    String  str = "";
    try {
      URL url = new URL(getURL(file));
      try {
        is = url.openStream();
        byte[] tmp = new byte[4096];
        int n;
        // Read the whole response into the string
        while ((n = is.read(tmp)) != -1) {
          String s = new String(tmp, 0, n);
          str = new StringBuffer(str).append(s).toString();
        }
        return str;
      }
      catch (Exception e) {
        str = e.toString();
        showStatus(str);  // the self test could not be read
      }
    }
    catch (MalformedURLException ex) {
      // URL error
       str = ex.toString();
    }
    finally {
      if (is != null)
        try {
          is.close();
        }catch (Exception e1) { }
    }
    return str;
  }

  private String getURL(String f) {
    // Get the applet code base
    String codebase = getCodeBase().toString();
    if (f != null)  {
      // Drops the codebase's trailing '/' and appends f, so f is joined directly after the
      // codebase path.
      codebase  =  new StringBuffer(codebase.substring(0, (codebase.length() - 1)))
                         .append(f)
                         .toString();
    }
    // Return the new file url
    return codebase;
  }

  public void init() {

    setBackground(Color.white);

    file = getParameter("FileName");
    // This default is used when the FileName parameter is absent.
    if (file == null) file = "/applet_data.txt";

    GridBagLayout gbag = new GridBagLayout(); 
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gbag);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.gridwidth = 1;
    add(txtTest, gbc);

    add(txtTestmV, gbc);
    add(txtTestTemp, gbc);
    add(selfTest, gbc);
  }

  /*
   * Method Name : parseData(String str)
   * Description : Parse the contents in the form of name=value into a hash table 
   */
  public static Hashtable parseData(String str) {

    Hashtable hash = new Hashtable();

    // Delimiters come back as tokens, so "k1=5;k2=7" gives {k1=5, k2=7}.
    StringTokenizer st = new StringTokenizer(str, ";=", true);

    while (st.hasMoreElements()) {
      Object key = null;
      Object value = null;

      key = st.nextToken();
      if (key != null) {
        if (st.hasMoreElements() && st.nextToken().equals("=")) {
          // A value is empty at the end or before a ';'.
          value = st.hasMoreElements() ? st.nextToken() : "";
          if (value.equals(";")) value = "";
          else if (st.hasMoreElements()) st.nextToken(); // consume ';' delimiter
        }
        else {
          // A key without '=' becomes an empty key with an empty value; the token read after
          // it was its ';' delimiter.
          key = new String("");
          value = new String("");
        }
        hash.put(key, value);
      }
    }

    return hash;
  }
}
