/*
 * Stores crawled pages in a relational database over JDBC and turns them into tf-idf features.
 * openConnection must succeed first, since the other methods use its connection, and because
 * autocommit is off each method commits its own changes. createSchema builds three tables:
 * documents maps a docid to a URL, terms holds one row per stored stem occurrence, and features
 * holds one row per docid and stem. store fills documents and terms for one page, and
 * createFeatures later rebuilds features from terms. SQL errors are walked as chained exceptions
 * and logged to stderr and to the window.
 */
package ISSearch;

import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class ISDB
    implements ISDBinterface
{
    /**
     * Null until openConnection succeeds; closeConnection catches the NullPointerException that a
     * null connection causes.
     */
    Connection connection = null;
    Statement statement = null;
    
    boolean openDatabase = false;

    /**
     * A MainGUI of its own, separate from the crawler's static window, used for progress text and
     * dialogs.
     */
    MainGUI m = new MainGUI();
    
    /**
     * Builds a thin-driver connect descriptor from the host, port and service name. Returns false
     * if the driver class cannot be loaded or the connection fails, and in both cases isOpen stays
     * false.
     */
    public boolean openConnection(String user, String password, String hostname, int port, String service_name)
    {
	Connection con = null;
	
	String driver = "oracle.jdbc.driver.OracleDriver";
	try
	    {
		Class.forName(driver);
	    }
	catch (Exception e)
	    {
		System.err.println("error while loading jdbc driver");
		connection = con;
		
		return false;
	    }
	
	try
	    {
		String jdbcURL = "jdbc:oracle:thin:";
		String db = "(DESCRIPTION = " + 
			    "(ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " + hostname + ")(PORT = " + port + ")))"+
			    "(CONNECT_DATA = (SERVICE_NAME = " + service_name + ")))";
		
		con = DriverManager.getConnection(jdbcURL + "@" + db, user, password);
		// With autocommit off, nothing written becomes permanent until a method calls commit.
		con.setAutoCommit(false);
		
		connection = con;
		statement = con.createStatement();
	    }
	catch (Exception e)
	    {
		System.err.println("error with jdbc connection");
		connection = con;
		
		openDatabase = false;
		return false;
	    }
	
	openDatabase = true;
	return true;
    }
    
    public void closeConnection()
    {
	try
	    {
		connection.close();
		openDatabase = false;
	    }
	catch (SQLException e)
	    {
		// Follows getNextException so that every chained error is reported, not just the first
		// one.
		for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) 
		    {
			System.err.println(e1.toString());
			m.addInformation(e1.toString());
			System.err.println("SQL-State: " + e1.getSQLState());
			m.addInformation("SQL-State: " + e1.getSQLState());
			System.err.println("ErrorCode: " + e1.getErrorCode());
			m.addInformation("ErrorCode: " + e1.getErrorCode());
		    }
	    }
	catch (NullPointerException e)
	    {
	    }
    }
    
    public boolean isOpen()
    {
	return openDatabase;
    }
    
    public Connection getConnection()
    {
	return connection;
    }
    
    public void setConnection(Connection con)
    {
	connection = con;
    }
    
    /**
     * Writes one crawled page: it finds or creates the page's documents row, then inserts one
     * terms row per stored stem. It returns false on any SQLException, and rows committed before
     * the failure remain.
     */
    public boolean store(URL url, ISDocumentInterface doc)
    {
	try
	    {
		// A new docid equals the current row count of documents; with rows 0, 1 and 2 present, the
		// new page gets 3.
		int docid = 0; // 0, 1, ...
		Statement temp_stmt = connection.createStatement();
		ResultSet results_docid = temp_stmt.executeQuery("SELECT * FROM documents");
		while(results_docid.next())
		    {
			docid++;
		    }
		results_docid.close();
		temp_stmt.close();
		
		//CHECK IF URL ALREADY EXISTS
		PreparedStatement url_stmt = connection.prepareStatement("SELECT * FROM documents WHERE url=?");
		url_stmt.setString(1, url.toString());
		ResultSet isThere_docid = url_stmt.executeQuery();
		
		// A URL seen before keeps its docid and loses its old terms, so crawling it again replaces
		// its terms instead of adding to them.
		if (isThere_docid.next())
		    {
			System.err.println("URL already in database...");
			PreparedStatement temp_stmt2 = connection.prepareStatement("DELETE FROM terms WHERE docid=(SELECT docid FROM documents WHERE url=?)");
			temp_stmt2.setString(1, url.toString());
			temp_stmt2.executeUpdate();
			temp_stmt2.close();
			
			connection.commit();
		    }
		else
		    {
			m.addInformation("DBINFO: ADDING URL " + url.toString() + " TO TABLE documents...");
			
			//INSERT URL IN TABLE documents
			PreparedStatement temp_stmt2 = connection.prepareStatement("INSERT INTO documents VALUES('"+ docid + "',?)");
			temp_stmt2.setString(1, url.toString());
			temp_stmt2.executeUpdate();
			temp_stmt2.close();
			
			connection.commit();
		    }
		
		isThere_docid.close();
		url_stmt.close();
		
		String stem = null;
		String doc_url = null;
		
		ISParser p = new ISParser();
		
		//INSERT TERMS IN TABLE terms
		for (int i=0; i<doc.getTerms().length; i++)
		    {
			stem = doc.getTerms()[i].getStem();
			doc_url = doc.getLink();
			
			ResultSet temp_rs_for_terms = null;
			// Looks up the docid by the document's link, which run sets to the same URL string, so
			// terms of a page crawled again go to its existing row; this lookup runs once per
			// term.
			PreparedStatement temp_pstmt = connection.prepareStatement("SELECT docid FROM documents WHERE url=?");
			temp_pstmt.setString(1, doc_url);
			
			temp_rs_for_terms = temp_pstmt.executeQuery();
			
			if (temp_rs_for_terms.next())
			    {
				docid = temp_rs_for_terms.getInt(1);
			    }
			temp_rs_for_terms.close();
			temp_pstmt.close();
			
			// Null stems and stems that ISParser reports as stopwords are not stored, so they
			// never count toward tf, df or document length.
			if (stem != null && !(p.isStopword(stem)))
			    {
				m.addInformation("DBINFO: ADDING TERM " + stem + " TO TABLE terms...");
				
				temp_pstmt = connection.prepareStatement("INSERT INTO terms VALUES('" + docid + "',?)");
				temp_pstmt.setString(1, stem);
				temp_pstmt.executeUpdate();
				temp_pstmt.close();
				
				connection.commit();
			    }
		    }
	    }
	catch (SQLException e)
	    {
		for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) 
		    {
			System.err.println(e1.toString());
			m.addInformation(e1.toString());
			System.err.println("SQL-State: " + e1.getSQLState());
			m.addInformation("SQL-State: " + e1.getSQLState());
			System.err.println("ErrorCode: " + e1.getErrorCode());
			m.addInformation("ErrorCode: " + e1.getErrorCode());
		    }
		
		return false;
	    }
	return true;
    }
    
    /**
     * Creates the three tables and reports the outcome in a dialog. The primary key of features
     * allows one row per docid and stem, and createFeatures keeps to this by checking before each
     * insert.
     */
    public boolean createSchema()
    {
	try
	    {
		Statement temp_stmt = connection.createStatement();
		
		//CREATE TABLE documents
		temp_stmt.executeUpdate("CREATE TABLE documents(docid INT NOT NULL PRIMARY KEY, url VARCHAR(255) NOT NULL)");
		temp_stmt.close();
		
		//CREATE TABLE terms
		temp_stmt = connection.createStatement();
		temp_stmt.executeUpdate("CREATE TABLE terms(docid INT NOT NULL, stem VARCHAR(255) NOT NULL)");
		temp_stmt.close();
		
		//CREATE TABLE features
		temp_stmt = connection.createStatement();
		temp_stmt.executeUpdate("CREATE TABLE features(docid INT NOT NULL, stem VARCHAR(255) NOT NULL, " + 
					"rtf FLOAT NOT NULL, tf FLOAT NOT NULL, idf FLOAT NOT NULL, " + 
					"tfidf FLOAT NOT NULL, PRIMARY KEY (docid, stem))");
		temp_stmt.close();
		
		connection.commit();
		
		m.addInformation("Scheme successfully created.");
		JOptionPane.showMessageDialog(m, "Scheme successfully created.", "Create Scheme", JOptionPane.INFORMATION_MESSAGE);
	    }
	catch(SQLException e)
	    {
		for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) 
		    {
			System.err.println(e1.toString());
			m.addInformation(e1.toString());
			System.err.println("SQL-State: " + e1.getSQLState());
			m.addInformation("SQL-State: " + e1.getSQLState());
			System.err.println("ErrorCode: " + e1.getErrorCode());
			m.addInformation("ErrorCode: " + e1.getErrorCode());
		    }
		
		JOptionPane.showMessageDialog(m, "Error occured while creating scheme.", "Create Scheme", JOptionPane.ERROR_MESSAGE);
		return false;
	    }
	
	return true;
    }

    /**
     * Drops the tables in order; a failure such as a missing table jumps to the catch, so the
     * tables after it are not dropped.
     */
    public void dropSchema()
    {
	try
	    {
		Statement temp_stmt = connection.createStatement();
		
		//DROP TABLE documents
		temp_stmt.executeUpdate("DROP TABLE documents");
		temp_stmt.close();
		
		//DROP TABLE terms
		temp_stmt = connection.createStatement();
		temp_stmt.executeUpdate("DROP TABLE terms");
		temp_stmt.close();
		
		//DROP TABLE features
		temp_stmt = connection.createStatement();
		temp_stmt.executeUpdate("DROP TABLE features");
		temp_stmt.close();
		
		connection.commit();
		
		m.addInformation("Scheme dropped.");
		JOptionPane.showMessageDialog(m, "Scheme dropped.", "Drop Scheme", JOptionPane.INFORMATION_MESSAGE);
	    }
	catch(SQLException e)
	    {
		for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) 
		    {
			System.err.println(e1.toString());
			m.addInformation(e1.toString());
			System.err.println("SQL-State: " + e1.getSQLState());
			m.addInformation("SQL-State: " + e1.getSQLState());
			System.err.println("ErrorCode: " + e1.getErrorCode());
			m.addInformation("ErrorCode: " + e1.getErrorCode());
		    }
		
		JOptionPane.showMessageDialog(m, "Error occured while dropping scheme.", "Drop Scheme", JOptionPane.ERROR_MESSAGE);
	    }
    }
    
    /**
     * Rebuilds features from scratch: old rows are deleted, then one row is inserted for each
     * distinct docid and stem in terms. Every value comes from per-pair SQL counts, so the work
     * grows with the number of term rows.
     */
    public boolean createFeatures()
    {
	try
	    {
		int N = 0;
		float rtf = 0, tf = 0, df = 0; 
		int words_in_document = 0;

		ResultSet getting_terms = null;
		ResultSet temp = null;
		int temp_docid = 0;
		String temp_stem = null;
		boolean already_seen = false;
		
		//DELETE ALL TUPLES
		Statement temp_stmt = connection.createStatement();
		temp_stmt.executeUpdate("DELETE FROM features");
		temp_stmt.close();
		
		//CALCULATE N
		temp_stmt = connection.createStatement();
		temp = temp_stmt.executeQuery("SELECT COUNT(*) FROM documents");
		temp.next();
		// N is the number of documents, the numerator of the idf ratio.
		N = temp.getInt(1); 	//N CALCULATED
		System.out.println("Calculating N: " + N);
		temp.close();
		temp_stmt.close();
		
		Statement terms_stmt = connection.createStatement();
		// Sorted by docid, so each document's terms are handled together; a stem appears once per
		// occurrence, which is why the check below is needed.
		getting_terms = terms_stmt.executeQuery("SELECT * FROM terms ORDER BY docid");
		
		//GET ALL TUPLES FROM TABLE terms
		while (getting_terms.next())
		    {
			temp_docid = getting_terms.getInt("docid");
			temp_stem = getting_terms.getString("stem");
			
			PreparedStatement stem_stmt = connection.prepareStatement("SELECT * FROM features WHERE docid=" + temp_docid + " AND stem=?");
			stem_stmt.setString(1, temp_stem);
			temp = stem_stmt.executeQuery();
			
			// A pair inserted earlier in this pass is skipped, because its tf already counted
			// every occurrence and a second insert would break the primary key.
			if (temp.next()) {already_seen = true;}
			else {already_seen = false;}
			
			temp.close();
			stem_stmt.close();
			
			if (!already_seen)
			    {
				//CALCULATE tf
				stem_stmt = connection.prepareStatement("SELECT COUNT(*) FROM terms " + 
									"WHERE docid=" + temp_docid + " AND stem=?");
				stem_stmt.setString(1, temp_stem);
				temp = stem_stmt.executeQuery();
				
				temp.next();
				// tf is the raw number of terms rows for this docid and stem.
				tf = temp.getInt("COUNT(*)");		//tf CALCULATED
				m.addInformation("Calculating tf for term " + temp_stem + ": " + tf);
				System.out.println("Calculating tf for term " + temp_stem + ": " + tf);
				
				temp.close();
				stem_stmt.close();
				
				//CALCULATE df
				stem_stmt = connection.prepareStatement("SELECT COUNT(*) FROM (SELECT DISTINCT docid FROM terms " +
									"WHERE stem=?)");
				stem_stmt.setString(1, temp_stem);
				temp = stem_stmt.executeQuery();
				
				temp.next();
				// df counts the distinct documents that contain the stem; it is at least 1 because
				// the stem came from terms.
				df = temp.getInt("COUNT(*)");	//df CALCULATED
				m.addInformation("Calculating df for term " + temp_stem + ": " + df);
				System.out.println("Calculating df for term " + temp_stem + ": " + df);
				
				temp.close();
				stem_stmt.close();
				
				//CALCULATE NUMBER OF WORDS INSIDE DOCUMENT
				temp_stmt = connection.createStatement();
				temp = temp_stmt.executeQuery("SELECT COUNT(*) FROM terms " + 
							      "WHERE docid=" + temp_docid);
				
				temp.next();
				words_in_document = temp.getInt(1); 
				m.addInformation("Calculating number of words in document: " + words_in_document);
				System.out.println("Calculating number of words in document: " + words_in_document);
				
				temp.close();
				temp_stmt.close();
				
				//CALCULATE RTF  = tf/(words in document)
				rtf = tf/words_in_document;
				
				m.addInformation("CREATING FEATURES...");
				System.out.println("CREATING FEATURES...");
				
				//INSERT FEATURES IN TABLE
				m.addInformation("DBINFO: INSERT INTO features VALUES(" + temp_docid + ", '" + temp_stem + "', " + 
						 rtf + ", " + tf + ", log(2," + N + "/" + df + "), " + tf + "*log(2," + N + "/" + df + "))");

				System.out.println("DBINFO: INSERT INTO features VALUES(" + temp_docid + ", '" + temp_stem + "', " + 
						 rtf + ", " + tf + ", log(2," + N + "/" + df + "), " + tf + "*log(2," + N + "/" + df + "))");
				
				// idf and tf-idf are computed in the database as log(2, N/df), a base-2 logarithm:
				// with N 4 and df 1, idf is 2, and with tf 3, tfidf is 6. The numbers are written
				// into the SQL text, and only the stem is bound.
				stem_stmt = connection.prepareStatement("INSERT INTO features VALUES(" + temp_docid + ", ?, " + 
									rtf + ", " + tf + ", log(2," + N + "/" + df + "), " + tf + "*log(2," + N + "/" + df + "))");
				stem_stmt.setString(1, temp_stem);
				stem_stmt.executeUpdate();
				
				// Committing after each insert keeps the features already built if a later query
				// fails.
				connection.commit();
				
				stem_stmt.close();
			    }
		    }
		
		getting_terms.close();
		terms_stmt.close();
	    }
	catch(SQLException e)
	    {
		for (SQLException e1 = e; e1 != null; e1 = e1.getNextException()) 
		    {
			System.err.println(e1.toString());
			m.addInformation(e1.toString());
			System.err.println("SQL-State: " + e1.getSQLState());
			m.addInformation("SQL-State: " + e1.getSQLState());
			System.err.println("ErrorCode: " + e1.getErrorCode());
			m.addInformation("ErrorCode: " + e1.getErrorCode());
		    }
		
		return false;
	    }
	
	return true;
    }
}
