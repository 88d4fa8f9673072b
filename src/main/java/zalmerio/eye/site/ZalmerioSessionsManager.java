/*
 * Tracks active HTTP sessions as SessionInfo objects in one process-wide instance and can limit
 * how many hosts a user may be logged in from. activeSessions maps a session id to its info, and
 * usersToSessions maps a user name to the set of that user's session ids. updateSessionUser fills
 * both maps, removeSession empties both, and getUserSessionInfosByHosts joins them to count a
 * user's hosts. Every public method synchronizes on the single instance, so the two maps are read
 * and changed under one lock.
 */
package zalmerio.eye.site;

import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import zalmerio.config.Configuration;

public class ZalmerioSessionsManager {
    
    private static ZalmerioSessionsManager current = null;
    
    protected HashMap activeSessions = new HashMap();	//indexado por id da session
    protected HashMap usersToSessions = new HashMap();	//indexado por user name, set de ids das session
    protected static final SessionInfosComparator sessionInfosComparator = new SessionInfosComparator();
    
    /**
     * Read once when the class loads. The default of -1 turns the per-user limit off.
     */
    public static final int MAXIMUN_NUMBER_OF_USER_SESSIONS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("maximumNumberOfUserSessions", -1);
    /**
     * When true, admins skip the host check, but their sessions are still recorded in both maps.
     */
    public static final boolean ALLOW_MULTIPLE_ADMIN_SESSIONS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("allowMultipleAdminSessions", true);

    public static synchronized ZalmerioSessionsManager getInstance() {
    	if( current == null )
    		current = new ZalmerioSessionsManager();
    	return current;
    }

    private ZalmerioSessionsManager() {
    }
    
    public synchronized void addSessionInfo(SessionInfo sessionInfo) {
        activeSessions.put(sessionInfo.getSessionId(), sessionInfo);
    }
    
    public synchronized boolean updateSessionUser(HttpSession session, String user, boolean isAdmin, String userIp, String host) {
    	// A null or empty user is accepted without changing any state.
    	if( user == null || user.length() == 0 )
    		return true;//ok
    	
    	//pega session para atualizar
    	String sessionId = session.getId();
    	SessionInfo sessionInfo = getSessionInfo(sessionId);
    	boolean addSession = false;
    	// A session seen for the first time gets a new SessionInfo carrying the caller's IP and
    	// host. It is stored in the maps only further down, after the limit check passes.
    	if( sessionInfo == null ) {
    		sessionInfo = new SessionInfo(session);
            sessionInfo.setUserIp(userIp);
            sessionInfo.setHost(host);
    		addSession = true;
    	}
    	
    	//se habilitado, valida qtde máxima de sessoes para o usuario
    	if( MAXIMUN_NUMBER_OF_USER_SESSIONS > 0 ) {
    		
    		//verifica se o usuario é administrador
    		if( !isAdmin || !ALLOW_MULTIPLE_ADMIN_SESSIONS ) {	
        		//mapa gerado com as sessions do usuario, indexadas por host
        		HashMap userSessionsByHost = getUserSessionInfosByHosts(user);
        		
        		//se o usuario ja tiver o maximo de sessoes nao permite login em outra qualquer tentativa do mesmo usuario
        		if(userSessionsByHost != null && (userSessionsByHost.containsKey(host) && userSessionsByHost.size() > MAXIMUN_NUMBER_OF_USER_SESSIONS || !userSessionsByHost.containsKey(host) && userSessionsByHost.size() >= MAXIMUN_NUMBER_OF_USER_SESSIONS))
        			return false;
    		}
    		
    		//adiciona a session apenas se nao tiver estourado a qtde de sessoes
    		if(addSession) {
    			// Reached only after the host check above has passed. That check counts distinct
    			// hosts, not sessions. With a limit of 2 and sessions from hosts h1 and h2, a new
    			// login from h1 is allowed because 2 is not greater than 2, but a login from h3 is
    			// refused because 2 reaches 2. A refused call returns false and stores nothing.
    			addSessionInfo(sessionInfo);
    		}

    		// The user's id set is created the first time it is needed. Because it is a set,
    		// adding the same session id again on a repeated call changes nothing.
    		Set userSessions = (Set)usersToSessions.get(user);
    		if(userSessions == null) {
    			userSessions = new HashSet();
    			usersToSessions.put(user, userSessions);
    		}
    		
    		userSessions.add(sessionId);

    	} //fim do: if(MAXIMUN_NUMBER_OF_USER_SESSIONS > 0)

    	// When the limit is off, the method stores nothing in either map and only sets the user
    	// name on the info object.
    	sessionInfo.setUserName(user);

    	return true;
    }
    
    //gera e retorna mapa com sessoes do usuario, indexadas por host
    protected synchronized HashMap getUserSessionInfosByHosts(String user) {
    	// Always returns a map, which is empty when the user has no recorded sessions, so callers
    	// can test its size directly.
    	HashMap userSessionsByHost = new HashMap();
		List userSessionInfos = null;
		
		Set userSessionIds = (Set)usersToSessions.get(user);

		if(userSessionIds != null && userSessionIds.size() > 0) {
			userSessionInfos = new LinkedList(); //mantem ordem de insercao
			for (Iterator it = userSessionIds.iterator(); it.hasNext();) {
				String sessionId = (String) it.next();
				SessionInfo info = getSessionInfo(sessionId);
				// Infos that are no longer in activeSessions, that are not isOk(), or that have no
				// host are left out, so they do not count toward the limit.
				if (info != null && info.isOk()) {
					String infoHost = info.getHost();
					if (infoHost != null && infoHost.length() > 0) {
						userSessionInfos = (List)userSessionsByHost.get(infoHost);
					    if (userSessionInfos == null) {
					        userSessionInfos = new LinkedList(); //mantem ordem de insercao
					        userSessionsByHost.put(infoHost, userSessionInfos);
					    }
					    // Each host maps to a list of that user's infos from that host, in the
					    // order the id set was iterated.
					    userSessionInfos.add(info);
					}
				}
			}
		}
    	return userSessionsByHost;
    }
    
    public synchronized SessionInfo[] getAllSessionInfos() {
        // Copying the values produces a sorted snapshot, so later changes to the maps do not alter
        // the returned array.
        LinkedList sessionInfosList = new LinkedList(activeSessions.values());
        Collections.sort(sessionInfosList, sessionInfosComparator);
        return (SessionInfo[])sessionInfosList.toArray(new SessionInfo[sessionInfosList.size()]);
    }

    public synchronized SessionInfo getSessionInfo(String sessionId){
    	return (SessionInfo)activeSessions.get(sessionId);
    }

    public synchronized boolean checkSession(HttpSession session){
		// Accepts every session without looking at the argument.
		return true;
    }
    
    public synchronized void removeSession(HttpSession session) {
        if(session != null) {
            // Removes the session from both maps so they stay consistent. The user's entry is
            // dropped once its last session id is gone, so a later lookup finds no set rather than
            // an empty one.
            SessionInfo sessionInfo = (SessionInfo)activeSessions.remove(session.getId());
            if(sessionInfo != null) {
                String user = sessionInfo.getUserName();
                if(user != null) {
                    // The cast holds because updateSessionUser stores only HashSet instances in
                    // this map.
                    HashSet set = (HashSet)usersToSessions.get(user);
                    if(set != null) {
                        set.remove(session.getId());
                        if(set.isEmpty())
                            usersToSessions.remove(user);
                    }
                }
            }
        }
    }
    
    public synchronized void markSessionForDesctruction(String sessionId) {
        if(sessionId != null) {
            SessionInfo sessionInfo = (SessionInfo)activeSessions.get(sessionId);
            if(sessionInfo != null) {
                // This only calls invalidate on the info object. Both maps keep their entries
                // until removeSession runs for that session.
                sessionInfo.invalidate();
            }
        }
    }

    protected static final class SessionInfosComparator implements Comparator {
        
        public int compare(Object arg0, Object arg1) {
            // Orders by user name, then by host, with null sorting before any value. For example,
            // (null, h1) sorts before (user a, h2), and (user a, h1) sorts before (user a, h2).
            if(arg0 == arg1) return(0);
            if( arg0 == null ) return(-1);
            if( arg1 == null ) return(1);
            int result = 0;
            SessionInfo sessionInfo0 = (SessionInfo)arg0;
            SessionInfo sessionInfo1 = (SessionInfo)arg1;
            //primeiro compara nome do usuário
            String user0 = sessionInfo0.getUserName();
            String user1 = sessionInfo1.getUserName();
            // The reference test only guards the null checks. Equal but distinct strings still
            // reach compareTo, which returns 0.
            if(user0 != user1) {
                if(user0 == null) return(-1);
                if(user1 == null) return(1);
                result = user0.compareTo(user1);
            }
            if(result != 0) return(result);
            //compara depois host
            String hostName0 = sessionInfo0.getHost();
            String hostName1 = sessionInfo1.getHost();
            if(hostName0 != hostName1) {
                if(hostName0 == null) return(-1);
                if(hostName1 == null) return(1);
                result = hostName0.compareTo(hostName1);
            }
            return(result);
        }
        
    }

}
