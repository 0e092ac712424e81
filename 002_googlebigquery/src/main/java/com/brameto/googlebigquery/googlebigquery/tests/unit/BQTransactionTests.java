package com.brameto.googlebigquery.googlebigquery.tests.unit;

import com.brameto.googlebigquery.jdbc.DataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JUnit 4 annotations mark the fixtures, and the names setUp and tearDown also match the
 * TestCase hooks, so a JUnit 3 runner calls them too. Every test assumes the shared table starts
 * empty.
 */
public class BQTransactionTests extends TestCase{

	private Connection connection;
	private Connection connectionIGT;

	/**
	 * Each row is (name, items sold, price, total) with total = items × price, e.g. 9 × 8 = 72
	 * here and 10 × 4 = 40 for the others.
	 */
	final private String INSERT_QUERY_1 = "INSERT INTO `example-bq-project.InternalTest.TransactionTest` VALUES (\"ICED COFFEE\", 9, 8, 72);";
	final private String INSERT_QUERY_2 = "INSERT INTO `example-bq-project.InternalTest.TransactionTest` VALUES (\"CAFFE MACCHIATO\", 10, 4, 40);";
	final private String INSERT_QUERY_3 = "INSERT INTO `example-bq-project.InternalTest.TransactionTest` VALUES (\"ESPRESSO\", 10, 4, 40);";
	final private String INSERT_QUERY_4 = "INSERT INTO `example-bq-project.InternalTest.TransactionTest` VALUES (\"LATTE\", 10, 4, 40);";
	final private String INSERT_QUERY_5 = "INSERT INTO `example-bq-project.InternalTest.TransactionTest` VALUES (\"CAPPUCCINO\", 10, 4, 40);";
	
	final private String SELECT_QUERY_1 = "SELECT * FROM `example-bq-project.InternalTest.TransactionTest` WHERE PRODUCTNAME = \"ICED COFFEE\";";
	
	final private String SELECT_QUERY_2 = "SELECT * FROM `example-bq-project.InternalTest.TransactionTest` WHERE PRODUCTNAME = \"CAFFE MACCHIATO\";";
		
	/**
	 * Keeps the total consistent with the new price: 9 × 10 = 90, and 12 × 5 = 60 in the next
	 * update.
	 */
	final private String UPDATE_QUERY_1 = "UPDATE `example-bq-project.InternalTest.TransactionTest` SET ITEMSOLD = 9, PRICE = 10, TOTAL = 90 WHERE PRODUCTNAME = \"ICED COFFEE\";";
	final private String UPDATE_QUERY_2 = "UPDATE `example-bq-project.InternalTest.TransactionTest` SET ITEMSOLD = 12, PRICE = 5, TOTAL = 60 WHERE PRODUCTNAME = \"CAFFE MACCHIATO\";";
	final private String DELETE_QUERY_1 = "DELETE FROM `example-bq-project.InternalTest.TransactionTest` WHERE PRODUCTNAME=\"ICED COFFEE\";";
	
	final private String DELETE_ALL = "TRUNCATE TABLE `example-bq-project.InternalTest.TransactionTest`";
	
	final private String insertString = "INSERT INTO example-bq-project.InternalTest.TransactionTest (PRODUCTNAME, ITEMSOLD, PRICE, TOTAL) VALUES (?, ?, ?, ?)";
	final private String updateString = "UPDATE example-bq-project.InternalTest.TransactionTest SET PRICE = ? WHERE PRODUCTNAME = ?";
	/**
	 * Adds to the stored total rather than replacing it; with the 40 inserted by INSERT_QUERY_3,
	 * adding 20 gives 60.
	 */
	final private String updateStatement = "UPDATE example-bq-project.InternalTest.TransactionTest SET TOTAL = TOTAL + ? WHERE PRODUCTNAME = ?";
	
	/**
	 * JUnit builds a new instance for each test method, so this map starts empty in every test.
	 * With one or two keys, the HashMap iteration order does not change the expected results.
	 */
	HashMap<String,Integer> salesCoffeeWeek = new HashMap<String,Integer>();

	private Connection createConnection() throws SQLException {
		DataSource ds = new DataSource();
		ds.setURL("jdbc:bigquery://googleapis.com:443");
		ds.setProjectId("example-bq-project");
		ds.setOAuthServiceAcctEmail("svc-account@example-bq-project.iam.gserviceaccount.com");
		ds.setOAuthPvtKeyFilePath(BQTestProperties.SERVICE_AUTH_KEYPATH_JSON);
		ds.setOAuthType(0);
		ds.setEnableSession(true);
		return ds.getConnection();
	}
	
	private Connection createConnectionIgnoreTransactions(String ignoreTransactions) throws SQLException {
		DataSource ds = new DataSource();
		ds.setURL("jdbc:bigquery://googleapis.com:443");
		ds.setProjectId("example-bq-project");
		ds.setOAuthServiceAcctEmail("svc-account@example-bq-project.iam.gserviceaccount.com");
		ds.setOAuthPvtKeyFilePath(BQTestProperties.SERVICE_AUTH_KEYPATH_JSON);
		ds.setOAuthType(0);
		ds.setEnableSession(true);
		// Any number other than 1 maps to "0". A non-numeric string makes parseInt throw
		// NumberFormatException before any connection is made.
		if(1 == Integer.parseInt(ignoreTransactions)) {
			ds.setCustomProperty("IgnoreTransactions", "1");
		} else {
			ds.setCustomProperty("IgnoreTransactions", "0");
		}
		
		return ds.getConnection();
	}

	private void closeConnection(Connection conn) {

		try {
			// Skips null and already closed connections. Errors are printed rather than thrown, so
			// tearDown still closes the second connection when the first fails.
			if (conn != null && !conn.isClosed()) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void handleException(Exception e, Connection con) {
		try {
			if (con != null) {
				System.err.println("Transaction is being rolled back");
				con.rollback();
			}
		} catch (SQLException excep) {
			System.err.println(excep);
		}
		// Wrapping and rethrowing makes a caught exception still fail the test after the rollback
		// attempt, and a failed rollback is only printed. A failing assertEquals throws an Error,
		// not an Exception, so it passes by the callers' catch blocks and never reaches here.
		throw new RuntimeException(e);
	}

	/**
	 * Counts by walking the whole result set; a query matching no row gives 0.
	 */
	private int getRowCount(Connection con, String sql) throws SQLException {
		PreparedStatement s = con.prepareStatement(sql);
		ResultSet rs = s.executeQuery();
		int rowCount = 0;
		while (rs.next()) {
			rowCount++;
		}

		return rowCount;
	}

	@Before
	public void setUp() throws Exception {
		this.connection = createConnection();
		// This connection differs from the first only by the IgnoreTransactions property, so the
		// paired tests run the same statements under both settings.
		this.connectionIGT = createConnectionIgnoreTransactions("1");
		// Clean up the existing table.
		connection.prepareStatement(DELETE_ALL).executeUpdate();
		connectionIGT.prepareStatement(DELETE_ALL).executeUpdate();

	}

	@After
	public void tearDown() throws SQLException {
		closeConnection(connection);
		closeConnection(connectionIGT);
	}

	@Test
	public void testAutocommitOnIgnoreTransactionOnInsert() throws Exception {
		/* Verify autocommit property is true by default and ignore transaction is set. */
		try {
			PreparedStatement pst = connectionIGT.prepareStatement(INSERT_QUERY_1);
			int rowsUpdated = pst.executeUpdate();
			assertEquals(1, rowsUpdated);
		} catch (Exception exception) {
			handleException(exception, connectionIGT);
		}

	}

	@Test
	public void testAutocommitOnIgnoreTransactionOnUpdate() throws Exception {
		/* Verify autocommit property is true by default and ignore transaction is set. */
		try {
			connectionIGT.prepareStatement(INSERT_QUERY_1).executeUpdate();
			PreparedStatement pst = connectionIGT.prepareStatement(UPDATE_QUERY_1);
			assertEquals(1, pst.executeUpdate());
		} catch(Exception exception) {
			handleException(exception, connectionIGT);
		}  
	}
	
	@Test
	public void testAutocommitOnIgnoreTransactionOnDelete() throws Exception {
		/*Verify autocommmit property is true by default and ignore transaction is set */
		try {
			connectionIGT.prepareStatement(INSERT_QUERY_1).executeUpdate();
			// The expected delete count comes from a live query; after the truncate and one insert
			// it is 1.
			int rowCount = getRowCount(connectionIGT, SELECT_QUERY_1);
			PreparedStatement pst = connectionIGT.prepareStatement(DELETE_QUERY_1);
			assertEquals(rowCount, pst.executeUpdate()); 
		} catch(Exception exception) {
			handleException(exception, connectionIGT);
		}
	}

	@Test
	public void testAutoCommitOffIgnoreTransactionOnInsert() throws Exception {
		/*Verify autocommit property is set as false and ignore transaction is also set.*/
		try {
			PreparedStatement pst = connectionIGT.prepareStatement(INSERT_QUERY_1);
			// Preparing does not execute, so turning autocommit off here still covers the insert
			// below.
			connectionIGT.setAutoCommit(false);
			int rowsUpdated = pst.executeUpdate();
			connectionIGT.commit();
			assertEquals(1, rowsUpdated);
		} catch (Exception exception) {
			handleException(exception, connectionIGT);
		}
	}

	@Test
	public void testAutoCommitOffIgnoreTransactionOnUpdate() throws Exception {
		/*Verify autocommit property is set as false and ignore transaction is also set.*/
		try {
			//Inserting default value in the table for the update query tests
			connectionIGT.prepareStatement(INSERT_QUERY_1).executeUpdate();			
			// The insert above ran with autocommit on and is already committed, so only the update
			// belongs to the transaction ended by commit.
			connectionIGT.setAutoCommit(false);
			
			PreparedStatement pst = connectionIGT.prepareStatement(UPDATE_QUERY_1);
			assertEquals(1, pst.executeUpdate());
			connectionIGT.commit();

			//Check result set to see if changes are displayed
			pst = connectionIGT.prepareStatement(SELECT_QUERY_1);
			ResultSet rs = pst.executeQuery();
			
			while (rs.next()) {
				assertEquals(9, rs.getInt("ITEMSOLD"));
				assertEquals(10, rs.getInt("PRICE"));
				assertEquals(90, rs.getInt("TOTAL"));
			}
		}catch (Exception exception) {
			handleException(exception, connectionIGT);
		}
	}
	
	@Test
	public void testAutoCommitOffIgnoreTransactionOnDelete() throws Exception {
		/* Verify autocommit property is set as false and ignore transaction is also set.*/
		try {
			// Inserting default value in the table for the delete query tests
			connectionIGT.prepareStatement(INSERT_QUERY_1).executeUpdate();
			int rowCount = getRowCount(connectionIGT, SELECT_QUERY_1);
			connectionIGT.setAutoCommit(false);
			PreparedStatement delete = connectionIGT.prepareStatement(DELETE_QUERY_1);
			assertEquals(rowCount, delete.executeUpdate());
			connectionIGT.commit();
		} catch (Exception exception) {
			handleException(exception, connectionIGT);
		}
	}
	
	@Test
	public void testAutocommitOffIgnoreTransactionOffInsert() throws Exception {
		/* Verifying successful commit in the database based on the query and autocommit option set
		   Expected Result: Successful insertion of the required records in the database*/  
		try {
			connection.setAutoCommit(false);
			assertEquals(1, connection.prepareStatement(INSERT_QUERY_1).executeUpdate());
			connection.commit();
		} catch (Exception exception) {
			handleException(exception, connection);
		}
		
	}
	
	@Test
	public void testAutocommitOffIgnoreTransactionOffUpdate() throws Exception {
		/* Verifying successful commit in the database based on the query and autocommit options passed.
		   Expected Result: Successful update of the required records in the database*/  
		try {
			//Inserting default value in the table for the update query tests
			connection.prepareStatement(INSERT_QUERY_2).executeUpdate();
				
			connection.setAutoCommit(false);
				
			int rowsUpdated = connection.prepareStatement(UPDATE_QUERY_2).executeUpdate();
			assertEquals(1, rowsUpdated);
			connection.commit();
				
			//Check result set to see if changes are displayed
			PreparedStatement pst = connection.prepareStatement(SELECT_QUERY_2);
			ResultSet rs = pst.executeQuery();
				
			while (rs.next()) {
				assertEquals(12, rs.getInt("ITEMSOLD"));
				assertEquals(5, rs.getInt("PRICE"));
				assertEquals(60, rs.getInt("TOTAL"));
			}
		} catch (Exception exception) {
			handleException(exception, connection);
		}
	}
	
	@Test
	public void testAutocommitOffIgnoreTransactionOffDelete() throws Exception {
		/* Verifying successful commit in the database based on the query and autocommit options passed.
		   Expected Result: Successful deletion of the record in the database*/  
		try {
			//Inserting default value in the table for the delete query tests
			connection.prepareStatement(INSERT_QUERY_1).executeUpdate();
			
			connection.setAutoCommit(false);

			int rowCount = getRowCount(connection, SELECT_QUERY_1);
			
			//Deleting the record from the database
			connection.setAutoCommit(false);
			PreparedStatement delete = connection.prepareStatement(DELETE_QUERY_1);
			assertEquals(rowCount, delete.executeUpdate());
			connection.commit();
		} catch (Exception exception) {
			handleException(exception, connection);
		}  
	}
	
	@Test
	public void testAutoCommitOnIgnoreTransactionOffInsert() throws Exception {
		/* Verifying successful commit in the database based on the query and autocommit options passed.
		   Expected Result: Successful insertion of the record in the database*/  
		try {
			PreparedStatement pst = connection.prepareStatement(INSERT_QUERY_1);
			int rowsUpdated = pst.executeUpdate();
			assertEquals(1, rowsUpdated);
		} catch (Exception exception) {
			handleException(exception, connection);
		}

	}
	
	@Test
	public void testAutoCommitOnIgnoreTransactionOffUpdate() throws Exception {
		/* Verifying successful commit in the database based on the query and autocommit options passed.
		   Expected Result: Successful updation of the record in the database*/  
		try {
			//Inserting default value in the table for the update query tests
			connection.prepareStatement(INSERT_QUERY_1).executeUpdate();
			
			PreparedStatement pst = connection.prepareStatement(UPDATE_QUERY_1);
			assertEquals(1, pst.executeUpdate());
		} catch(Exception exception) {
			handleException(exception, connection);
		}  
	}
	
	@Test
	public void testAutoCommitOnIgnoreTransactionOffDelete() throws Exception {
		/* Verifying successful commit in the database based on the query and autocommit options passed.
		   Expected Result: Successful deletion of the record in the database*/  
		try {
			//Inserting default value in the table for the delete query tests
			connection.prepareStatement(INSERT_QUERY_1).executeUpdate();
			
			int rowCount = getRowCount(connection, SELECT_QUERY_1);
			
			//Deleting the record from the database
			PreparedStatement pst = connection.prepareStatement(DELETE_QUERY_1);
			assertEquals(rowCount, pst.executeUpdate());
		}catch(Exception exception) {
			handleException(exception, connection);
		}  
	}
	
	  /*
	   * Verify if changes on inserting entries are being displayed
	   * Expected Result: Changes should be able to be displayed
	   * 					and one commit must be maintained per update()
	   */

	  @Test
	  public void testTransactionForInsert() throws SQLException {
	      /*adding a value into the HashMap to be inserted into the database using PreparedStatement
		   and setAutoCommit(false) to verify if transactions occur as required*/
		  salesCoffeeWeek.put("DOUBLE ESPRESSO", 20);

	      try {
	          /*Inserting keys and values as per HashMap using PreparedStatement and automcommit option to check if entries
	          can be inserted into the database*/
	          PreparedStatement preparedStatement = connection.prepareStatement(insertString);
	          connection.setAutoCommit(false);
	          for (Map.Entry<String,Integer>entry : salesCoffeeWeek.entrySet()) {
	              // All three number columns get the same map value, so "DOUBLE ESPRESSO" is
	              // stored as (20, 20, 20), not as a product.
	              preparedStatement.setString(1, entry.getKey());
	              preparedStatement.setInt(2,entry.getValue());
	              preparedStatement.setInt(3, entry.getValue());
	              preparedStatement.setInt(4, entry.getValue());
	              int rowsInserted = preparedStatement.executeUpdate();
	              connection.commit();
	              assertEquals(1, rowsInserted);
	          }
	      } catch (Exception e) {
	          // Rolls back, then fails the test. An exception instance never equals a Class
	          // object, so the assertEquals below always fails, turning any exception caught here
	          // into a test failure.
	          if (connection != null) {
	              try {
	                 System.err.print("Transaction is being rolled back");
	                 connection.rollback();
	              } catch(SQLException f) {
	                  System.out.print(f);
	              }
	              // should never hit this condition
	              assertEquals(e, Exception.class);

	        }
	      }
	  }

	/*
	   * Verify if multiple entry updation case is working on the database
	   * Expected Result: Updation of the required entries in the database
	   */
	  @Test
	  public void testTransactionForUpdate() throws SQLException {
		  //adding two values into the HashMap to be updated into the database using PreparedStatement
		  salesCoffeeWeek.put("ESPRESSO", 20);
		  salesCoffeeWeek.put("LATTE", 15);

	      try {
	          /*Adding two entries in the table and
	          // updating 'PRICE'and 'TOTAL' columns in a single transaction
	          and also using setAutoCommit(false) option*/
	          PreparedStatement pst3 = connection.prepareStatement(INSERT_QUERY_3);
	          // These inserts run before autocommit is turned off, so they are committed whatever
	          // happens in the loop.
	          pst3.executeUpdate();
	          PreparedStatement pst4 = connection.prepareStatement(INSERT_QUERY_4);
	          pst4.executeUpdate();
	          PreparedStatement preparedStatement = connection.prepareStatement(updateString);
	          PreparedStatement preparedStatement2 = connection.prepareStatement(updateStatement);
	          connection.setAutoCommit(false);
	          // ESPRESSO gets PRICE 20 and TOTAL 40 + 20 = 60. LATTE gets PRICE 15 and TOTAL 40 +
	          // 15 = 55. Each entry is committed on its own, so nothing is pending at the final
	          // commit.
	          for (Map.Entry<String, Integer> entry : salesCoffeeWeek.entrySet()) {
	              preparedStatement.setInt(1, entry.getValue());
	              preparedStatement.setString(2, entry.getKey());
	              int rowsUpdated = preparedStatement.executeUpdate();
	              preparedStatement2.setInt(1,entry.getValue());
	              preparedStatement2.setString(2, entry.getKey());
	              int rowsUpdated2 = preparedStatement2.executeUpdate();
	              connection.commit();
	              assertEquals(1,rowsUpdated);
	              assertEquals(1, rowsUpdated2);
	          }
	          connection.commit();

	    } catch (Exception e) {
	         // Same pattern as the insert test: roll back, then fail through an assertion that can
	         // never pass.
	         if (connection != null) {
	      	      try {
	  		          System.err.print("Transaction is being rolled back");
	  		          connection.rollback();
	  	      	 	} catch(SQLException e2) {
	  		          System.out.print(e2);
	  	      	 	}
	         //should never hit this condition
	         assertEquals(e, Exception.class);
	         }
	      }
	  }

	@Test
	public void testTransactionForUnsuccessfulCommit() throws SQLException {
		//adding a value into the HashMap to be updated into the database using PreparedStatement
		salesCoffeeWeek.put("CAPPUCCINO", 20);

		try {
			// Adding an entry in the table and
			// updating 'PRICE'and 'TOTAL' columns in a single transaction
			// and also using setAutoCommit(false) option
			PreparedStatement pst5 = connection.prepareStatement(INSERT_QUERY_5);
			// This insert runs with autocommit still on, so only the two updates fall under the
			// rollback below.
			pst5.executeUpdate();
			PreparedStatement preparedStatement = connection.prepareStatement(updateString);
			PreparedStatement preparedStatement2 = connection.prepareStatement(updateStatement);

			connection.setAutoCommit(false);

			// The map holds one entry, so the throw ends the loop on its first pass. The catch
			// then rolls back the price and total changes, which were never committed.
			for (Map.Entry<String, Integer> entry : salesCoffeeWeek.entrySet()) {
				preparedStatement.setInt(1, entry.getValue());
				preparedStatement.setString(2, entry.getKey());
				preparedStatement.executeUpdate();
				preparedStatement2.setInt(1,entry.getValue());
				preparedStatement2.setString(2, entry.getKey());
				preparedStatement2.executeUpdate();

				// Fail before committing so the transaction has to be rolled back
				throw new SQLException();
			}

		} catch (SQLException e3) {
			if (connection != null) {
				try {
					System.err.print("Transaction is supposed to rollback here");
					connection.rollback();
				} catch (SQLException excep) {
					System.out.print(excep);
				}
				assertEquals(e3.getClass(), SQLException.class);
			}
		}
	}

	@Test
	public void testRollbackIgnoreTransactionOffForInsert() throws Exception {
		/* Verifying successful rollback of data, expecting that changes are not reflected in the database.
		   Expected Result: Rollback operation */  
		try {
			// Both inserts run after autocommit is off, so the rollback undoes them. With the
			// table truncated in setUp, each name then matches 0 rows.
			connection.setAutoCommit(false);
			PreparedStatement pst = connection.prepareStatement(INSERT_QUERY_1);
			pst.executeUpdate();
			PreparedStatement pst2 = connection.prepareStatement(INSERT_QUERY_2);
			pst2.executeUpdate();
			connection.rollback();
			assertEquals(0, getRowCount(connection, SELECT_QUERY_1));
			assertEquals(0, getRowCount(connection, SELECT_QUERY_2));
		} catch (Exception exception) {
			handleException(exception, connection);
		}
		
	}
	
	@Test
	public void testRollbackIgnoreTransactionOffForUpdate() throws Exception {
		/* Verifying successful rollback of data, expecting that changes are not reflected in the database.
		   Expected Result: Rollback operation */  
		try {
			//Inserting default values for updation 
			connection.prepareStatement(INSERT_QUERY_1).executeUpdate();
			
			connection.prepareStatement(INSERT_QUERY_2).executeUpdate();
			
			// The two inserts above are already committed, so the rollback restores their original
			// values 9/8/72 and 10/4/40 rather than removing the rows.
			connection.setAutoCommit(false);
			
			connection.prepareStatement(UPDATE_QUERY_1).executeUpdate();
			
			connection.prepareStatement(UPDATE_QUERY_2).executeUpdate();
			
			connection.rollback();
			
			ResultSet rs = connection.prepareStatement(SELECT_QUERY_1).executeQuery();
			ResultSet rs2 = connection.prepareStatement(SELECT_QUERY_2).executeQuery();
			
			// If no row matches, the loop body never runs and nothing is asserted.
			while(rs.next()) {
				assertEquals(9, rs.getInt("ITEMSOLD"));
				assertEquals(8, rs.getInt("PRICE"));
				assertEquals(72, rs.getInt("TOTAL"));
			}
			
			while(rs2.next()) {
				assertEquals(10, rs2.getInt("ITEMSOLD"));
				assertEquals(4, rs2.getInt("PRICE"));
				assertEquals(40, rs2.getInt("TOTAL"));
			}
		} catch(Exception exception) {
			handleException(exception, connection);
		}
	}
}
