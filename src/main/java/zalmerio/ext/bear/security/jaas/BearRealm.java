/*
 * Resolves a login from HTTP request headers instead of a password. getUser(name, handler) gets
 * the servlet request through a RequestCallback and takes an id from the first non-empty
 * configured header, or from the last line of a QA file when debug is on. It then uses a
 * configured DB account to query the servers the id may reach, its role and its display name.
 * Servers not yet known are registered as modules with metadata, and the user context's include
 * set is narrowed to them. Ids the in-memory base realm does not know become temporary users,
 * whose policy and group come from three Properties maps loaded from files, with a guest role as
 * fallback.
 */
package zalmerio.ext.bear.security.jaas;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.Module;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.entities.ZalmerioGroup;
import zalmerio.eye.entities.ZalmerioPolicy;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jaas.Validator;
import zalmerio.eye.jaas.base.ZalmerioMemoryRealm;
import zalmerio.eye.jaas.callback.RequestCallback;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.MediaManager;
import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class BearRealm extends ZalmerioMemoryRealm {
    /**
     * Role name to policy name; a role with no entry is used as the policy name itself.
     * loadRoleToPolicy swaps in a whole new map.
     */
    Properties roleToPolicy = new Properties();
    /**
     * Role name to an admin flag string; getUser reads it with "false" as the default when the
     * role has no entry.
     */
    Properties roleToAdmin = new Properties();
    /**
     * Role name to group name; a role with no entry is used as the group name itself.
     */
    Properties roleToGroup = new Properties();
    
     /**
      * Comma-separated header names tried in order; the first header with a non-empty value
      * supplies the id, and later names are not read.
      */
     protected String snacIdHeader = "DID";
    /**
     * Comma-separated header names for the display name, using the same first-non-empty rule as
     * snacIdHeader.
     */
    protected String displayNameHeader = "SnacsName";
    /**
     * Role given to users whose DB role is empty or "none"; it is also added to the include set as
     * an application id, so it may list several ids separated by commas.
     */
    protected String guestAccount;
    protected boolean useGuestAccount = true;
    /**
     * Connection account for every query here; at login it is replaced by the AddressBook entry
     * with the same id when its user name is empty.
     */
    protected DBAccount dbAuthAccount = null;
    /**
     * Run without parameters by loadServers; every other statement binds the id to its first '?'.
     */
    protected String getServersStmt = null;
    protected String getUserAuthStmt = null;;
    protected String getUserRoleStmt = null;;
    protected String getUserNameStmt = null;;
    protected boolean debug=false;
    /**
     * When debug is set, this file is reread on every login and its last line, stored in qaSnacId,
     * overrides the header id.
     */
    protected String qaFile = null;
    protected String qaSnacId = null;

    private static Logger log = Logger.getLogger(BearRealm.class);

    public BearRealm() {
        
    }

    /**
     * The three files are stored in fields inherited from the base realm.
     */
    public BearRealm(File usersFile, File groupsFile, File policiesFile) {
        this();
        this.usersFile = usersFile;
        this.groupsFile = groupsFile;
        this.policiesFile = policiesFile;
    }

    @Override
    public ZalmerioUser getUser(String name) {
        return super.getUser(name);
    }

    /**
     * Order matters: request, id, server include set, display name, known-user check, then role
     * mapping for a temporary user. Each failure ends in a FailedLoginException with an empty
     * message, and the reason is written only to the log or audit.
     */
    @Override
    public ZalmerioUser getUser(String name, CallbackHandler callbackHandler) throws Exception {
        String userName = null;

        // Without a handler the request cannot be reached, so the login fails before any lookup.
        if (callbackHandler == null) {
            log.error("Callback is null");
            throw new FailedLoginException("");
        }

        // A name the base realm already knows short-circuits the whole header and DB path.
        ZalmerioUser user = name == null ? null : getUser(name);
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "ZalmeRio user returned - " + user);
        if (user != null) {
            return user;
        }

        // The handler fills the RequestCallback with the servlet request. Errors from handle are
        // only logged, so they surface as the null-request failure just below.
        Callback callbacks[] = new Callback[1];
        callbacks[0] = new RequestCallback();
        HttpServletRequest request = null;
         UserContext userContext = null;
        try {
            callbackHandler.handle(callbacks);
            request = ((RequestCallback) callbacks[0]).getRequest();
        } catch (Exception e) {
            log.error("failed to get request from callback handler", e);
        }
        
        String snacId = null;
        if (request == null) {
            log.error("request is null, returning null");
            throw new FailedLoginException("");
        }
        // Debug only: writes every header to the audit as "k1=v1,k2=v2", with null values as
        // empty, and rereads the QA file so edits to it apply without a restart.
        if(debug) {
            StringBuffer buffer = new StringBuffer("User headres = ");
            boolean isFirst = true;
            for (Enumeration e = request.getHeaderNames();e.hasMoreElements();) {
                String key = e.nextElement().toString();
                String value = request.getHeader(key);
                if (!isFirst) {
                    buffer.append(",");
                }else{
                    isFirst = false;
                }
                buffer.append(key);
                buffer.append("=");
                buffer.append(value == null?"":value);
            }        
            
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", buffer.toString());
            readQaFile(qaFile);
        }  
        // The QA id wins over headers. Example: snacIdHeader "DID,X-Id" with DID absent and X-Id
        // "u1" gives snacId "u1"; an empty DID header is skipped the same way.
        if (qaSnacId != null && qaSnacId.length() > 0) {
            snacId = qaSnacId;
        }else if (snacIdHeader != null && snacIdHeader.length() > 0) {
            String[] keys = snacIdHeader.split(",");
            for (int i = 0; i < keys.length; i++) {
                String header = request.getHeader(keys[i]);
                if (header != null && header.length() > 0) {
                    snacId = getUserFromHeader(header);
                    break;
                }
            }  
        }
       
        // The server include set is built before the user is resolved, and "general" is always
        // added to it. Any DB or lookup failure here turns into a failed login, so a database
        // outage blocks header logins.
        if (snacId != null && snacId.length() > 0) {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "found snac id in header " + snacId);
            userName = snacId;
            userContext = UserEnvironment.getUserContext(request);
            try{
                // The refresh runs only while the account has no user name, and the cast expects
                // the AddressBook to return a DBAccount for that id.
                if(dbAuthAccount != null && (dbAuthAccount.getUserName() == null||dbAuthAccount.getUserName().length() == 0)){
                    Account a = AddressBook.getInstance().getAccountById(dbAuthAccount.getId());
                    if(a != null){
                          dbAuthAccount = (DBAccount)a;
                    }
                }
                // setApplication replaces the include set with the user's servers, then
                // setApplicationById adds "general" to that same set.
                setApplication(snacId,  userContext);
                setApplicationById("general",  userContext);
            }catch(Exception e){
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "failed to set application for user " +snacId + " - connection might have failed");
                throw new FailedLoginException("");
            }
        }
        else {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "the snac id  is null, returning null");
            throw new FailedLoginException("");
        }
        String fullName = null;
        // A missing display-name header leaves fullName null; a temporary user then gets its name
        // from the DB further down.
        if (displayNameHeader != null && displayNameHeader.length() > 0) {
            String[] keys = displayNameHeader.split(",");
            for (int i = 0; i < keys.length; i++) {
                String header = request.getHeader(keys[i]);
                if (header != null && header.length() > 0) {
                    fullName = getUserFromHeader(header);
                    break;
                }
            }  
        }
        // The context is fetched again and stored in the request's user environment before the
        // known-user check, so both branches below leave it in place.
        userContext = UserEnvironment.getUserContext(request);        
        UserEnvironment env = UserEnvironment.getUserEnvironment(request);
        env.setUserContext(userContext);
        
        
        // Second lookup, by the resolved id: users the base realm knows keep their own policy and
        // groups, and the role mapping is skipped.
        user = userName == null ? null : getUser(userName);
        
        if (user != null) {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, "ZalmeRio user returned - " + user);
            // Admin users get an empty include set, which drops the server ids and "general" added
            // above.
            if (userContext != null) {
                if (user.isAdmin()) {
                        resetApplication( userContext);
                }
            }    
            return user;
        }

        // unknown user - create a temporary one, policy and group are taken from the role mappings below
        if (user == null) {
            // The display name falls back from the header, to the DB name query, to the id itself.
            // Exceptions from getUserName are not wrapped here and propagate out of getUser as
            // they are.
            user = new ZalmerioUser();
            user.setName(userName);
            if (fullName == null || fullName.length() == 0) {
                fullName = getUserName(snacId);
            }
            if (fullName != null && fullName.length() > 0) {
                user.setDisplayName(fullName);
            } else {
                user.setDisplayName(userName);
            }
            user.setTemporery(true);
        }

        // Unlike the name query, a failing role query is turned into a FailedLoginException.
        String role = "";
         try{
        role = getUserRole(snacId);
         }catch(Exception e){
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "failed to get user role - connection might have failed");
                throw new FailedLoginException("");
            }

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "get user from realm: user=" + userName + ", role=" + (role == null ? "" : role));
        // Null, empty and "none" in any letter case all count as no role. Without the guest option
        // the login fails; with it the guest role is used and its ids join the include set.
        if (role == null || role.length() == 0 || role.toLowerCase().equals("none")) {
            if(!useGuestAccount){
                AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","role is null, throwing exception");
                throw new FailedLoginException("");
            }
            role = guestAccount;
            setApplicationById(guestAccount, userContext);
        }
        // Example: role "ops" with ops=opsPolicy in the policy map and no group entry gives policy
        // "opsPolicy" and group "ops". The group is added only if it exists and is not yet
        // associated, and the policy is set only if it exists.
        if (role != null) {
            String policyName = roleToPolicy.getProperty(role);
            if (policyName == null) {
                policyName = role;
            }
            ZalmerioPolicy policy = getPolicy(policyName);
            String isAdmin = roleToAdmin.getProperty(role);
            if(isAdmin == null){
                isAdmin = "false";
            }
            String groupName = roleToGroup.getProperty(String.valueOf(role));
            if(groupName == null){
                groupName = role;
            }
            ZalmerioGroup group = getGroup(groupName);
            if (group != null && user.getAssociatedGroup(groupName) == null)	{
                user.addAssociatedGroup(group, true);
            }
            
            if (policy != null) {
                user.setPolicy(policy);
            }
        }
        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN", "returning user - " +user);
        // Same admin reset as for known users, applied to the temporary user after its policy is
        // set.
        if (userContext != null) {
            if (user.isAdmin()) {
                    resetApplication( userContext);
            }
        }
        return user;
    }

    /**
     * Relative names resolve against the root path. An empty name or a missing file keeps the
     * current map. The map is replaced before load, so a failed load leaves a new, possibly partly
     * filled map.
     */
    public void loadRoleToPolicy(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), fileName);
        }
        if (!file.exists()) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            roleToPolicy = new Properties();
            roleToPolicy.load(fis);
        } catch (Exception e) {
            log.error("Failed to load role to policy mapping from " + fileName);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Follows the same rules as loadRoleToPolicy, filling roleToAdmin.
     */
    public void loadRoleToAdminOrDev(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), fileName);
        }
        if (!file.exists()) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            roleToAdmin = new Properties();
            roleToAdmin.load(fis);
        } catch (Exception e) {
            log.error("Failed to load role to policy mapping from " + fileName);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Follows the same rules as loadRoleToPolicy, filling roleToGroup.
     */
    public void loadRoleToGroup(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), fileName);
        }
        if (!file.exists()) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            roleToGroup = new Properties();
            roleToGroup.load(fis);
        } catch (Exception e) {
            log.error("Failed to load role to policy mapping from " + fileName);
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * qaSnacId is cleared first, so an empty name or a missing file turns the override off. Each
     * line overwrites the last, so only the final line counts; a blank final line yields "", which
     * getUser treats as no override. Read errors are ignored and keep the last line read.
     */
    public void readQaFile(String fileName){
        qaSnacId = null;
        if (fileName == null || fileName.length() == 0) {
            return;
        }

        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(new File(Configuration.ZALMERIO_ROOT_PATH).getAbsoluteFile(), fileName);
        }
        if (!file.exists()) {
            return;
        }
        BufferedReader br = null;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while ((line = br.readLine()) != null) {
                qaSnacId = line;
            }
        } catch (Exception e) {            
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Registers every non-null value from the first column of getServersStmt through checkServer.
     * A missing account or statement is only audited. Every error, including a failed connection,
     * is logged and swallowed, so callers never see an exception.
     */
    public void loadServers() throws Exception{
        MetaDataManager metaDataManager = SiteManagment.getInstance().getMetaDataMgr();
        if(dbAuthAccount == null){
              AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","cannot load servers - account is empty");
      
        }
        if(getServersStmt == null){
              AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","cannot load servers - no query supplied");
        }

        DBMedia media = null;
        ResultSet rs = null;
        try {
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","loading servers from db using statement " + getServersStmt);
            media = MediaManager.newInstace().getDBMedia();
            if (!media.connect(dbAuthAccount)) {
                if (isDebug()) {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","failed to load servers from db");
                }
                throw new Exception("Failed to connect to database");
            }

            rs = media.executeQuery(getServersStmt);
            while(rs.next()){
                String server = rs.getString(1);
                if(server != null){
                    checkServer(metaDataManager, server);
                }
            }
        } catch (Exception e) {
            log.error("Failed to create query " + getServersStmt, e);
            return;
        } finally {
            // The result set is closed before the media that owns the connection.
            if(rs != null){
                try{
                    rs.close();
                }catch(SQLException e){}
            }
            if(media != null){
                media.close();
            }
        }   

    }

    /**
     * Unsynchronized fast path; only servers without metadata go through the synchronized create,
     * which checks again.
     */
    public void checkServer(MetaDataManager metaDataManager, String server){
        MetaData md = metaDataManager.getMetaData(server);
        if(md == null){
            createServerMetaData(server);
        }
    }

    /**
     * Synchronized on the realm and rechecked, so two logins that see the same new server create
     * it once per realm instance. Example: server "db7" gets module "server_db7" under "servers",
     * which in turn sits under "rootModule", and metadata with id, name and host "db7" linked to
     * that module.
     */
    synchronized protected void createServerMetaData(String server){
        MetaDataManager metaDataManager = SiteManagment.getInstance().getMetaDataMgr();
        MetaData md = metaDataManager.getMetaData(server);
        if(md == null){
            Module mem = null;
            Module rootModule = null;
            // Lookup exceptions are swallowed, so they are handled like missing modules.
            try{
                rootModule = SiteManagment.getInstance().getModuleFromId("rootModule");
                mem = SiteManagment.getInstance().getModuleFromId("servers");
            }catch(Exception e){
                
            }
            // Without the root module nothing is created, and the server is checked again on the
            // next login that lists it.
            if (rootModule == null) {
                return;
            }

            // The shared "servers" parent is created once, on the first server registered.
            if(mem == null){
                mem = new Module();
                mem.setId("servers");
                mem.setName("Servers");
                try{
                    SiteManagment.getAdminInstance().addModule(mem, rootModule);
                }catch(Exception e){
                    log.error("Failed to save servers module", e);
                    return;
                }
            }
            Module serverModule = new Module();
            serverModule.setId("server_" + server);
            serverModule.setName(server);
            try{
                SiteManagment.getAdminInstance().addModule(serverModule, mem);
            }catch(Exception e){
                log.error("Failed to save new module for server " + server, e);
                return;
            }
            // Metadata is saved only after the module save succeeds, so a failed module save
            // leaves no metadata and the server stays unregistered.
            md = new MetaData();
            md.setId(server);
            md.setName(server);
            md.setProperty("host", server);
            metaDataManager.saveMetaData(md);
            metaDataManager.addXplgObjMetaData("Module",serverModule.getId(), md.getId(), true);
            AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","create new application for server " + server);
       }
    }

    /**
     * return user role according to query and snacs id
     */
    public String getUserRole(String snacsId) throws Exception{
      AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","loading user role from db for " + snacsId);
      return getQueryResult(snacsId, getUserRoleStmt);
    }

    /**
     * return user name according to query and snacs id
     */
    public String getUserName(String snacsId) throws Exception{
       AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","loading user name from db for " + snacsId);
      return getQueryResult(snacsId, getUserNameStmt);
    }

    /**
     * Execute a query for given snac id. ? will be replaced by snac id. db connection based
     * on the configured db auth account.
     * @param snacsId Snac Id
     * @param stmt query to execute.
     * @return first column of the first result row, or null
     */
    public String getQueryResult(String snacsId, String stmt) throws Exception{
        // Returns the first column of the first row, or null when there are no rows. Connection
        // and SQL exceptions propagate to the caller. A missing account or statement is only
        // audited before the attempt.
        String role = null;
        if(dbAuthAccount == null){
              AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","cannot execute query - account is empty");
        }
        if(stmt == null){
              AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","cannot execute query - no query supplied");
        }

        DBMedia media = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            media = MediaManager.newInstace().getDBMedia();
            if (!media.connect(dbAuthAccount)) {
                if (isDebug()) {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","failed to execute query for " + snacsId);
                }
                throw new Exception("Failed to connect to database");
            }

            // The statement must have a parameter at position 1, which takes the id; further rows
            // of the result are ignored.
            ps = media.getConnection().prepareStatement(stmt);
            ps.setString(1, snacsId);
            rs = ps.executeQuery();
            if(rs.next()){
               role = rs.getString(1);
            }
        }finally {
            // Each close failure is swallowed so the media is always closed last.
            if(ps != null){
                try{
                    ps.close();
                }catch(SQLException e){}
            }
            if(rs != null){
                try{
                    rs.close();
                }catch(SQLException e){}
            }
            if(media != null){
                media.close();
            }
        }

        return role;
    }

    /**
     * Collects the first column of every row, skipping null and empty values; the HashSet drops
     * duplicate server names. Exceptions propagate to setApplication.
     */
    private HashSet getUserServers(String snacsId) throws Exception {
        HashSet set = new HashSet();
        if(dbAuthAccount == null){
              AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","cannot get user role - account is empty");
        }
        if(getUserAuthStmt == null){
              AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","cannot get user role - no query supplied");
        }

        DBMedia media = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            media = MediaManager.newInstace().getDBMedia();
            if (!media.connect(dbAuthAccount)) {
                if (isDebug()) {
                    AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","failed to load user servers from db for " + snacsId);
                }
                throw new Exception("Failed to connect to database");
            }

            ps = media.getConnection().prepareStatement(getUserAuthStmt);
            ps.setString(1, snacsId);
            rs = ps.executeQuery();
            String server;
            while(rs.next()){
               server = rs.getString(1);
               if(server != null && server.length() > 0){
                   set.add(server);
               }
            }
        }finally {
            if(ps != null){
                try{
                    ps.close();
                }catch(SQLException e){}
            }
            if(rs != null){
                try{
                    rs.close();
                }catch(SQLException e){}
            }
            if(media != null){
                media.close();
            }
        }

        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "bear realm login", "LOGIN","loading user servers from db for " + snacsId + " = " + set);
        return set;
    }

    /**
     * The include set is replaced, not merged, with the user's servers. Any server not yet known
     * is registered first, so a module exists for every id in the set.
     */
    private void setApplication(String snacsId, UserContext userContext) throws Exception{
        HashSet set = getUserServers(snacsId);

        MetaDataManager metaDataManager = SiteManagment.getInstance().getMetaDataMgr();
        Iterator i = set.iterator();
        while(i.hasNext()){
            String server = (String)i.next();
            checkServer(metaDataManager, server);
        }

        userContext.setIncludeSet(set);
    }

    /**
     * Adds to the context's existing include set in place, or starts a new one. Example:
     * "guest,reports" adds "guest" and "reports"; parts are not trimmed, so "a, b" adds " b".
     */
    private void setApplicationById(String applicationId, UserContext userContext){
        HashSet set = userContext.getIncludeSet() == null ? new HashSet() : userContext.getIncludeSet();
        if(applicationId.indexOf(",") == -1){
            set.add(applicationId);
        }else{
            String[] apps = applicationId.split(",");
            for(int i=0; i<apps.length; i++){
                set.add(apps[i]);
            }
        }

        userContext.setIncludeSet(set);
    }

    /**
     * Replaces the include set with an empty one and always returns "".
     */
    private String resetApplication( UserContext userContext){
        HashSet set = new HashSet();
        userContext.setIncludeSet(set);
        return "";
    }

    private String getUserFromHeader(String headerStr){
        // the header value is used as is
        return headerStr;
    }


    public String getGuestAccount() {
        return guestAccount;
    }

    public void setGuestAccount(String guestAccount) {
        this.guestAccount = guestAccount;
    }

    public boolean isUseGuestAccount() {
        return useGuestAccount;
    }

    public void setUseGuestAccount(boolean useGuestAccount) {
        this.useGuestAccount = useGuestAccount;
    }

    /**
     * Returns the account typed as Account, though the setter only takes a DBAccount.
     */
    public Account getDbAuthAccount() {
        return dbAuthAccount;
    }

    public void setDbAuthAccount(DBAccount dbAuthAccount) {
        this.dbAuthAccount = dbAuthAccount;
    }

    public String getGetServersStmt() {
        return getServersStmt;
    }

    public void setGetServersStmt(String getServersStmt) {
        this.getServersStmt = getServersStmt;
    }

    public String getGetUserAuthStmt() {
        return getUserAuthStmt;
    }

    public void setGetUserAuthStmt(String getUserAuthStmt) {
        this.getUserAuthStmt = getUserAuthStmt;
    }

    public String getGetUserRoleStmt() {
        return getUserRoleStmt;
    }

    public void setGetUserRoleStmt(String getUserRoleStmt) {
        this.getUserRoleStmt = getUserRoleStmt;
    }

    public String getGetUserNameStmt() {
        return getUserNameStmt;
    }

    public void setGetUserNameStmt(String getUserNameStmt) {
        this.getUserNameStmt = getUserNameStmt;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getQaFile() {
        return qaFile;
    }

    public void setQaFile(String qaFile) {
        this.qaFile = qaFile;
    }

    /**
     * The validator comes from this realm, so login checks use BearValidator.
     */
    @Override
    public Validator createValidator(){
        return new BearValidator();
    }

    /**
     * Both methods return true without reading their input, so the outcome of a login rests on
     * getUser.
     */
    public class BearValidator implements Validator{
        @Override
        public boolean validate(CallbackHandler callbackHandler){
            return true;
        }

        @Override
        public boolean isValid() {
            return true;
        }
        
    }

    /**
     * A comma-separated list of header names, split on each login.
     */
    public String getSnacIdHeader() {
        return snacIdHeader;
    }

    public void setSnacIdHeader(String snacIdHeader) {
        this.snacIdHeader = snacIdHeader;
    }

    public String getDisplayNameHeader() {
        return displayNameHeader;
    }

    public void setDisplayNameHeader(String displayNameHeader) {
        this.displayNameHeader = displayNameHeader;
    }

    
}
