package velnorex.BD;

import velnorex.log.logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.postgresql.util.PSQLException;

/**
 * Clase Base de datos, permite al programador comunicarse con
 * la BD :V
 */
public final class BD {
    
    private logger logObject;
    private Logger log;

    /**
     * Shared instance that getInstance creates lazily. The constructor is public, so other
     * independent instances can still be made.
     */
    protected static BD myInstanceOfSingleton;
    private String usuario;
    private String clave;
    private String url;
    private Connection conn = null;
    private Statement estancia;

    /**
     *
     * @throws SQLException
     */
    public BD() throws SQLException{
        // The constructor connects at once. If the database is unreachable, it throws and no
        // instance is stored.
        this.usuario = "postgres";
        this.clave = "<DB_PASSWORD>";
        this.url = "jdbc:postgresql://localhost:5432/dispatcher";
        this.conectar();
    }
    
    /**
     * Synchronized so that concurrent first callers share one connection. If construction throws,
     * the field stays null and the next call tries again.
     */
    public static synchronized BD getInstance() throws SQLException{
        if (myInstanceOfSingleton == null) {
            myInstanceOfSingleton = new BD();
        }
        return myInstanceOfSingleton;
    }
    
    public String getClave() {
        return clave;
    }
    public String getUrl() {
        return url;
    }
    public String getUsuario() {
        return usuario;
    }
    public Connection getConn() {
        return conn;
    }
    /**
     * New credentials or URL only take effect the next time conectar runs, which happens when
     * isValid fails.
     */
    public void setClave(String clave) {
        this.clave = clave;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setUsuario(String usuario) throws SQLException {
        this.usuario = usuario;
    }
    public void setConn(Connection conn) {
        this.conn = conn;
    }
    
    /**
     * Abre la Conexion con la BD
     *
     * @throws SQLException
     */    
    public void conectar() throws SQLException {        
        // Overwrites conn. Anyone who got the old connection through getConn keeps using that one.
        conn = DriverManager.getConnection(url, usuario, clave);                 
    }    
    
    /**
     * Cierra la Conexion con la BD.
     * @see	conectar
     * @throws SQLException
     */
    public void cierraConexion() throws SQLException{
        // After closing, the next operation reconnects, because isValid returns false on a closed
        // connection.
        conn.close();
    }
    
    /**
     * Realiza la consulta deseada si no se encuntra conectado a la BD la conecta.
     * @see	conectar
     * @param String consulta parametro para la consulta en SQL
     * @return ResetSet muestra el resultado de la consulta
     * @throws PSQLException
     * @throws SQLException
     */
    public ResultSet consulta(String consulta) throws PSQLException,SQLException{
        // isValid waits up to 10 seconds. On failure a fresh connection replaces conn before the
        // statement is created.
        if (!conn.isValid(10)) {
            this.conectar();
        }
        
        // A scrollable cursor lets callers move backwards, for example with last(). Each call
        // replaces the statement kept in estancia.
        this.estancia = this.conn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        ResultSet resultado = estancia.executeQuery(consulta);
        return resultado;
    }
    
    /**
     * Realiza la actualizacion deseada si no se encuntra conectado a la BD la conecta.
     * @see	conectar
     * @param actualiza String con la sentencia SQL de la actualizacion
     * @throws SQLException
     */
    public void actualizar(String actualiza) throws SQLException{
        if (!conn.isValid(10)) {
            this.conectar();
        }
        
        this.estancia = this.conn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        estancia.executeUpdate(actualiza);        
    }

    /**
     * Borrar nos elimita una entrada de la base de datos
     * @param borra String con la secuencia para eliminar segun SQL
     * @throws SQLException
     */
    public void borrar(String borra) throws SQLException{
        if (!conn.isValid(10)) {
            this.conectar();
        }        

        Statement st = conn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        st.execute(borra);
        st.close();
    }    
    
    /**
     * Insertar nos inserta un registro completo 
     * No importa que faltes campos debido a que la base de datos asigna
     * @param inserta String con la insercion del registro en SQL
     * @throws SQLException
     */
    public int insertar(String inserta) throws SQLException{
        if (!conn.isValid(10)) {
            this.conectar();
        }
        
        Statement st = conn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // Returns the number of affected rows.
        int resultado = st.executeUpdate(inserta);
        st.close();
        return resultado;
    }
    
    public ResultSet callProcedure(String inserta) throws PSQLException,SQLException{
        if (!conn.isValid(10)) {
            this.conectar();
        }
        
        Statement st = conn.createStatement(
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // getResultSet returns null when the statement produced an update count instead of rows.
        st.execute(inserta);
        ResultSet response = st.getResultSet();
        return response;
    }
}
