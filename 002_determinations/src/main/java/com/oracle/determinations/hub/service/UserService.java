/*
 * Manages people and API clients: password and external login, account creation, edits, status
 * changes, deletion, password resets, policy checks, and listing filtered by the caller's
 * permissions. Most public operations first assert a SecuredOperation through PermissionService,
 * then read or write through the DAOs. Many call populateUserRoles so the returned entities carry
 * role bits for each collection. New passwords pass through the Encoder and are stored by the
 * password DAO, with a 512-character cap on the encoded form. When an entity holding the "Web
 * Service API" role changes, memcachedRuntimeUserNotify blocks until the runtime has been told,
 * and a config property can switch identity to external management, which turns off password login
 * and password changes for users.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.AuthenticationLockedException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationPassword;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.UserAuth;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.util.PasswordGenerator;
import com.oracle.determinations.hub.util.PasswordPolicyChecker;
import com.oracle.determinations.hub.web.action.WebMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

/**
 * Keeps no mutable state of its own: every instance field is final and set once in the
 * constructor, so behaviour depends only on the injected collaborators and on the configuration
 * read through ServiceLocator at call time.
 */
public class UserService {
	// 日志实例，用于记录用户服务相关日志信息
	private static final Logger log = Logger.getLogger(UserService.class);
    // GSE系统用户名，同时用作保存其密码的配置属性键
	private static final String GSE_AUTH_NAME = "gse_auth";

	// 数据访问对象声明，用于与数据库进行用户信息的交互
	private final UserDAO userDAO;
	// 角色数据访问对象，用于管理用户角色信息
	private final RoleDAO roleDAO;
	// Hub集合数据访问对象，用于处理与集合相关的数据操作
	private final HubCollectionDAO hubCollectionDAO;
	// 密码数据访问对象，专门用于处理用户密码相关的数据存取
	private final AuthenticationPasswordDAO passwordDAO;
	// Memcached数据访问对象，用于通知运行时用户的变更
	private final MemcachedDAO memcachedDAO;
	// 配置属性数据访问对象，用于读取和管理应用的配置信息
	private final ConfigPropertyDAO configDAO;
	// 项目数据访问对象，用于项目相关的数据操作
	private final ProjectDAO projectDAO;
	
	// 编码解码器，用于处理如密码等敏感信息的编码和解码工作
	private final Encoder encoder;
	// 权限服务，用于验证用户操作的权限
	private final PermissionService permissionService;
	// 编码后密码允许的最大字符数
	private static final int MAX_CHARACTERS_PASSWORD_ENCRYPTED = 512;

	// 批量更新所有用户密码时使用的密码策略
	private static final PasswordPolicy GSE_PASSWORD_POLICY = new PasswordPolicy( 0,
	        0,
	        0,
	        0,
	        9,
	        0,
	        0,
	        0,
	        0,
	        0,
	        2,
	        0 );

	// GSE系统用户密码使用的密码策略
	private static final PasswordPolicy GSE_SYSUSER_PASSWORD_POLICY = new PasswordPolicy( 0,
	        0,
	        0,
	        0,
	        9,
	        0,
	        0,
	        0,
	        0,
	        0,
	        2,
	        0 );

	// 构造方法，初始化服务类中的各个组件
	public UserService(
			UserDAO userDAO,
			RoleDAO roleDAO,
			HubCollectionDAO hubCollectionDAO,
			AuthenticationPasswordDAO passwordDAO,
			MemcachedDAO memcachedDAO,
			ConfigPropertyDAO configDAO,
			ProjectDAO projectDAO,
			Encoder encoder,
			PermissionService permissionService) {
		// None of the collaborators is checked for null here, so a missing one shows up as a
		// NullPointerException only when a method first uses it.
		this.userDAO = userDAO;
		this.roleDAO = roleDAO;
		this.hubCollectionDAO = hubCollectionDAO;
        this.passwordDAO = passwordDAO;
		this.memcachedDAO = memcachedDAO;
		this.configDAO = configDAO;
		this.projectDAO = projectDAO;
		this.encoder = encoder;
		this.permissionService = permissionService;
	}

	/**
	 * 通过标识符和密码验证认证实体（用户或集成用户）并获取其信息。
	 * 此方法包含了密码策略的检查，包括密码是否过期，以及是否需要强制更改密码。
	 *
	 * @param identifier 标识符，用于认证
	 * @param password 输入的密码，用于验证
	 * @return 返回验证成功的认证实体
	 * @throws LoginFailedException 如果标识符或密码错误，抛出登录失败异常
	 * @throws AuthenticationLockedException 如果账户被锁定，抛出认证锁定异常
	 * @throws HubRuntimeException 如果在处理过程中发生错误，抛出Hub运行时异常
	 */
	public AuthenticationEntity authenticateAndGetClient( String identifier, String password)
			throws LoginFailedException, AuthenticationLockedException, HubRuntimeException {
		// The start time feeds the debug timing line in the finally block, which runs on every
		// exit from the try, including the exceptions for a wrong password or a lock.
		long start = System.currentTimeMillis();
        // A null identifier is a caller bug and gets IllegalArgumentException, while a blank
        // password is an ordinary failed login; trim() means "   " is rejected before any DAO
        // lookup.
        if (identifier == null)
            throw new IllegalArgumentException( "userName cannot not be null" );
		if (password == null || password.trim().length() < 1)
			throw new LoginFailedException( "Empty Password", identifier );

		// The identifier is normalised before lookup, the same way createAuthenticationEntity
		// normalises it before storing, so the typed and stored forms compare equal.
		identifier = normaliseUserName(identifier);

		// A null result means no login row exists; no invalid-login count is recorded, since there
		// is no row to increment.
		UserAuth userAuth = userDAO.getAuthForLogin(identifier);
		if (userAuth == null) {
			throw new LoginFailedException("Could not authenticate client", identifier);
		}
		// Under external identity management only auth type 1, the type
		// createApiClientLocalPassword stores, may still sign in with a password here; everything
		// else is refused before the password is compared.
		if (isExternallyManagedIdentity() && userAuth.getAuthType()!=1) {
			throw new LoginFailedException("Cannot authenticate a user with a password when authentication is managed externally");
		}
		
		// The policy is fetched on every call rather than held in a field, so the expiry and
		// lockout rules use the current configuration.
		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
		try {
			// The password is compared before the lock and enabled checks, so a wrong password
			// always raises the invalid-login count, even on an already locked account, and a lock
			// is reported only to someone who knew the password.
			if (encoder.compare(userAuth.getPassword(), password) == false) {
				recordInvalidLogin( userAuth);
				throw new LoginFailedException("Could not authenticate user", identifier);
			}

			// Only real users can be locked; a non-real row skips this check and is then refused
			// by the next one with a plain login failure.
			if (userAuth.isRealUser() &&  userAuth.isLocked() == true)
				throw new AuthenticationLockedException();

			if (userAuth.isRealUser()==false || userAuth.isEnabled() == false)
				throw new LoginFailedException("Could not authenticate user", identifier);

			// The returned object is the full entity loaded by id, not the UserAuth row used for
			// the password check.
			AuthenticationEntity authEntity = userDAO.getAuthEntityById( userAuth.getUserId());
			if (authEntity == null)
			    throw new HubRuntimeException( "Could not get user after authentication");
			populateUserRoles(authEntity );
			// The success is recorded, resetting the invalid count and the login timestamp, before
			// the expiry check, so a user locked out below for passing the grace period still has
			// both written.
			recordSuccessfulLogin(authEntity);
			// Expiry applies only to people (isUser) and only when the interval is positive, so
			// API clients never expire here and an interval of 0 turns expiry off.
			if (authEntity.isUser() && policy.getPasswordExpireIntervalDays() > 0) {
				User user = (User) authEntity;
				Date now = Calendar.getInstance().getTime();
				Calendar cal = Calendar.getInstance();
				// Example: with the password created on day 0, an interval of 90 and a grace of
				// 10, login on day 95 succeeds but forces a change, and login on day 101 sets
				// status 3 and throws. With a grace of 0, any login after expiry only forces a
				// change and never locks.
				cal.setTime(userAuth.getPasswordCreated());
				cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireIntervalDays());
				Date expiry = cal.getTime();
				if (now.after(expiry)) {
					if (policy.getPasswordExpireGraceDays() > 0) {
						cal.setTime(expiry);
						cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireGraceDays());
						Date grace = cal.getTime();
						if (now.after(grace)) {
							// Status 3 is written before the exception so the change persists even
							// though this login fails.
							userDAO.changeUserStatus(user.getId(), 3);
							throw new AuthenticationLockedException();
						}
					}
					// The flag is set both on the returned object, so the caller sees it at once,
					// and in storage, so later logins keep it.
					user.setForceChangePassword(true);
					userDAO.setChangePassword(user.getId(), 1);
				}
			}
			return authEntity;
		} catch (HubEncodingException e) {
			// Both encoder failures become HubRuntimeException; LoginFailedException and
			// AuthenticationLockedException raised above pass through unchanged.
			throw new HubRuntimeException("Error checking password", e);
		} catch (HubIncorrectKeyEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		}
		finally{
			if(userAuth!=null){
                log.debug("Time taken for user " +userAuth.getUserName() + " " +  (System.currentTimeMillis(
					) - start));
			}
		}
	}

	/**
	 * 验证用户身份并返回用户对象。
	 * 使用用户名和密码进行凭据验证，并检查密码是否过期、账户状态如是否锁定等。
	 * 密码过期时会标记用户需要强制更改密码；超过宽限期、用户名或密码错误、账户被锁定等情况将抛出相应的异常。
	 *
	 * @param userName 用户名，不能为null。
	 * @param password 用户密码，不能为null或空。
	 * @return 认证成功的用户对象。
	 * @throws LoginFailedException 如果登录失败（如用户名或密码错误、账户不存在或已禁用）。
	 * @throws AuthenticationLockedException 如果账户被锁定。
	 * @throws HubRuntimeException 如果有Hub运行时错误（如密码编码错误）。
	 */
	public User authenticateAndGetUser( String userName, String password)
	        throws LoginFailedException, AuthenticationLockedException, HubRuntimeException {
		// Unlike authenticateAndGetClient, this refuses every password login under external
		// management, before the arguments are even checked, and looks up people only, through
		// getUserForLogin.
		if (isExternallyManagedIdentity())
			throw new LoginFailedException("Cannot authenticate a user with a password when authentication is managed externally");

		long start = System.currentTimeMillis();
		if (userName == null)
		    throw new IllegalArgumentException( "userName cannot not be null" );
		if (password == null || password.trim().length() < 1)
			throw new LoginFailedException( "Empty Password", userName );

		userName = normaliseUserName(userName);

		// getUserForLogin is the people-only counterpart of getAuthForLogin, so an API client
		// identifier ends here as a failed login.
		UserAuth userAuth = userDAO.getUserForLogin(userName);
		if (userAuth == null)
			throw new LoginFailedException("Could not authenticate user", userName);
		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
		try {
			if (encoder.compare(userAuth.getPassword(), password) == false) {
				recordInvalidLogin( userAuth);
				throw new LoginFailedException("Could not authenticate user", userName);
			}

			if (userAuth.isRealUser() &&  userAuth.isLocked() == true)
				throw new AuthenticationLockedException();

			if (userAuth.isRealUser()==false || userAuth.isEnabled() == false)
				throw new LoginFailedException("Could not authenticate user", userName);


			User user = userDAO.getUserById( userAuth.getUserId());
			if (user == null)
			    throw new HubRuntimeException( "Could not get user after authentication");
			populateUserRoles( user);
			recordSuccessfulLogin(user);
			// There is no isUser guard here, unlike the client variant, because the entity loaded
			// by getUserById is always a User; the day arithmetic is the same as above.
			if (policy.getPasswordExpireIntervalDays() > 0) {
				Date now = Calendar.getInstance().getTime();
				Calendar cal = Calendar.getInstance();
				cal.setTime(userAuth.getPasswordCreated());
				cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireIntervalDays());
				Date expiry = cal.getTime();
				if (now.after(expiry)) {
					if (policy.getPasswordExpireGraceDays() > 0) {
						cal.setTime(expiry);
						cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireGraceDays());
						Date grace = cal.getTime();
						if (now.after(grace)) {
						    userDAO.changeUserStatus(user.getId(), 3);
							throw new AuthenticationLockedException();
						}
					}
					user.setForceChangePassword(true);
					userDAO.setChangePassword(user.getId(), 1);
				}
			}
			return user;
		} catch (HubEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		} catch (HubIncorrectKeyEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		}
		finally{
			if(userAuth!=null){
                log.debug("Time taken for user " +userAuth.getUserName() + " " +  (System.currentTimeMillis(
					) - start));
			}
		}
	}

	/**
	 * 创建一个新的API客户端本地密码用户。
	 *
	 * @param identifier  用户标识符
	 * @param collNames   用户所属的集合及其对应的角色列表
	 * @param plaintextPassword  明文密码
	 * @param hubAdmin    是否为Hub管理员
	 * @param ctx         权限上下文，包含执行当前操作的用户的权限信息
	 * @throws HubRuntimeException 如果在执行期间遇到Hub运行时错误
	 * @throws HubPermissionException 如果当前用户没有足够的权限执行此操作
	 * @throws InputValidationException 如果输入参数验证失败
	 */
    public void createApiClientLocalPassword(String identifier, Map<String, List<String>> collNames,
            String plaintextPassword, boolean hubAdmin,  PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException, InputValidationException {

    	// The caller's collection names are narrowed to those where ctx may perform CREATE_USER.
    	// retainAll on keySet() removes the other entries from the caller's own map, so the map
    	// must be mutable. Example: for {A:[..], B:[..]} when only A is allowed, B is dropped and
    	// the map passed on holds only A.
    	SortedSet<String> filteredCollections = this.permissionService.filterHubCollectionsForUser(
    		ctx,  
    		SecuredOperation.CREATE_USER,
            collNames.keySet());
    	collNames.keySet().retainAll(filteredCollections);

    	// Auth type 1 creates an API client that does store a password hash, unlike
    	// createApiClient, which uses type 2 and no password.
    	createAuthenticationEntity( identifier, collNames, null,null, plaintextPassword, hubAdmin, 1, false, ctx);

    }

    /**
     * 创建API客户端。
     * 
     * @param identifier      API客户端的唯一标识符。
     * @param collNames       客户端所属的集合及其对应的角色列表。
     * @param hubAdmin        标识API客户端是否具有Hub管理员权限。
     * @param ctx             权限上下文，包含执行该操作的用户或系统的权限信息。
     * @throws HubRuntimeException    在业务逻辑执行过程中发生异常时抛出。
     * @throws HubPermissionException 当权限检查失败时抛出。
     * @throws InputValidationException 当输入参数验证失败时抛出。
     */
	public void createApiClient( String identifier, Map<String, List<String>> collNames, boolean hubAdmin,
			PermissionContext ctx)  throws HubRuntimeException, HubPermissionException, InputValidationException {
		SortedSet<String> filteredCollections = this.permissionService.filterHubCollectionsForUser(
        		ctx, 
        		SecuredOperation.CREATE_USER,
                collNames.keySet());
		collNames.keySet().retainAll(filteredCollections);

		// Auth type 2 with a null password means createAuthenticationEntity writes no password row
		// at all for this client.
		createAuthenticationEntity( identifier, collNames, null,null,  null, hubAdmin, 2, false, ctx);
	}

	/**
	 * 创建用户。
	 * @param userName 用户名。
	 * @param collNames 用户所属的集合及其对应的角色列表。
	 * @param fullName 用户的全名。
	 * @param emailAddr 用户的电子邮件地址。
	 * @param hubAdmin 是否为Hub管理员。
	 * @param generatePassword 是否生成初始密码。
	 * @param ctx 权限上下文，包含调用者的权限信息。
	 * @return 如果生成密码，则返回生成的密码；否则返回null。
	 * @throws HubPermissionException 如果调用者没有创建用户的权限。
	 * @throws HubRuntimeException 在处理过程中发生运行时错误。
	 * @throws InputValidationException 输入参数验证失败。
	 */
	public String createUser(String userName, Map<String, List<String>> collNames, String fullName, String emailAddr, boolean hubAdmin, boolean generatePassword, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException, InputValidationException {
		String passwordPlaintext = null;
		// A generated password always forces a change at next login; with generatePassword false
		// no password is stored, the method returns null and the force flag stays false.
		boolean forceChangePassword = generatePassword;
		// The permission is asserted here and again inside createAuthenticationEntity; this first
		// check makes a refusal happen before a password is generated.
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_USER);
		if (userName == null || userName.trim().length() == 0)
		    throw new IllegalArgumentException( "userName cannot be null");
		if (generatePassword){
			PasswordPolicy  policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
			passwordPlaintext = getNewPassword(policy);
		}
		
		Set<String> filteredCollections = this.permissionService.filterHubCollectionsForUser(
        		ctx, 
        		SecuredOperation.CREATE_USER,
                collNames.keySet());
		collNames.keySet().retainAll(filteredCollections);
    	
		createAuthenticationEntity( userName, collNames, fullName,  emailAddr, passwordPlaintext, hubAdmin, 0, forceChangePassword, ctx);
		return passwordPlaintext;
	}

	/**
	 * 创建用户。
	 * @param userName 用户名。
	 * @param collNames 用户所属的集合及其对应的角色列表。
	 * @param fullName 用户的全名。
	 * @param emailAddr 用户的电子邮件地址。
	 * @param passwordPlaintext 用户的密码。
	 * @param hubAdmin 是否为Hub管理员。
	 * @param forceChangePassword 是否强制用户在下次登录时更改密码。
	 * @param ctx 权限上下文，包含当前用户的权限信息。
	 * @throws HubRuntimeException 如果在处理过程中发生运行时异常。
	 * @throws HubPermissionException 如果当前用户没有足够的权限执行此操作。
	 * @throws InputValidationException 如果输入的参数验证失败。
	 */
	public void createUser(String userName, Map<String, List<String>> collNames, String fullName, String emailAddr, String passwordPlaintext, boolean hubAdmin,
            boolean forceChangePassword, PermissionContext ctx)
            throws HubRuntimeException, HubPermissionException, InputValidationException {
		
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_USER);

		if (userName == null || userName.trim().length() == 0)
		    throw new IllegalArgumentException( "identity cannot be null");

		if (passwordPlaintext == null || passwordPlaintext.length() == 0)
		    throw new IllegalArgumentException( "Password cannot be null");
		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
		// A supplied password is checked with PasswordGenerator.validate against the configured
		// policy, not with PasswordPolicyChecker, so no password-history rule applies on creation.
		if (!validateGeneratedPassword(passwordPlaintext, policy))
		    throw new IllegalArgumentException( "Password is invalid");

		SortedSet<String> filteredCollections = this.permissionService.filterHubCollectionsForUser(
	    		ctx, 
	    		SecuredOperation.CREATE_USER,
	            collNames.keySet());
		collNames.keySet().retainAll(filteredCollections);
	
		createAuthenticationEntity( userName, collNames, fullName,  emailAddr, passwordPlaintext, hubAdmin,0, forceChangePassword, ctx);
	}

	/**
	 * 创建认证实体方法。
	 *
	 * @param identifier 用户标识符
	 * @param collNames 用户所属的集合及其对应的角色列表
	 * @param fullName 用户全名
	 * @param emailAddr 用户电子邮件地址
	 * @param passwordPlaintext 用户明文密码
	 * @param hubAdmin 是否为Hub管理员
	 * @param authType 认证类型
	 * @param forceChangePassword 是否强制修改密码
	 * @param ctx 权限上下文
	 * @throws HubRuntimeException Hub运行时异常
	 * @throws HubPermissionException Hub权限异常
	 * @throws InputValidationException 输入验证异常
	 */
	private void createAuthenticationEntity( String identifier, Map<String, List<String>> collNames, String fullName, String emailAddr, String passwordPlaintext,
			boolean hubAdmin, int authType, boolean forceChangePassword, PermissionContext ctx) throws HubRuntimeException, HubPermissionException, InputValidationException {
		// The assert runs only with assertions enabled; callers pass 0 for people and 1 or 2 for
		// API clients.
		assert authType>=0 && authType<=2;
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_USER);
		boolean externalUser = isExternallyManagedIdentity();
		// Any non-zero auth type builds an ApiClient and triggers the API-client permission rules
		// in validatePermissions.
		boolean apiClient = authType!=0;

		if (identifier == null || identifier.trim().length() == 0)
		    throw new IllegalArgumentException( "userName cannot be null");
	
		// The raw identifier is validated and then normalised, and the duplicate check uses the
		// normalised form, so two names that normalise alike count as the same user.
		validateUserName(identifier);
		identifier = normaliseUserName( identifier);
		
		// The existence check and userDAO.create are separate calls, not one atomic operation
		// within this method.
		if ( userDAO.getAuthEntityByIdentifier(identifier) != null)   {
		    throw new HubServiceException( "User name already exists");
        } 
		// existingUser is false because the entity is new; the argument only picks which message
		// validatePermissions uses.
		validatePermissions(false, apiClient,hubAdmin,collNames);

		final AuthenticationEntity auth;
		if (apiClient) {
			auth = new ApiClient();
		} else {
			final User user = new User();
			user.setFullName(fullName );
			user.setEmail(emailAddr);
			auth = user;
		}
		auth.setIdentifier(identifier);
		auth.getPermissions().setHubAdmin(hubAdmin);
		auth.setType(authType);

		// The id generated by create keys both the role rows and the password row written below.
		int userId = userDAO.create(auth);

		// Collection names the DAO does not know are skipped without an error, so that entry in
		// the map is simply ignored.
		SortedMap<String,HubCollection> collMap = hubCollectionDAO.getCollectionsByName(collNames.keySet());
		for (Map.Entry<String,List<String>> entry : collNames.entrySet() ) {
			HubCollection hc = collMap.get(entry.getKey());
			if (hc == null)
				continue;
			else {
				this.roleDAO.setRolesForUserCollection(userId, hc.getId(), entry.getValue());
			}
		}
		// Under external identity management no password is stored even when one was supplied,
		// though the entity and its roles have already been written above.
		if(!externalUser) {
			String passwordEncoded;
			if (passwordPlaintext != null) {
				try {
					passwordEncoded = encoder.encodeToString(passwordPlaintext);
				} catch (HubEncodingException e) {
					throw new HubRuntimeException("error encoding password");
				}
				// By this point the entity and its roles are already stored; this check throws
				// without removing them.
				if (passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED) {
					throw new HubServiceException( "Password is too long");
				}
				this.passwordDAO.addUserPassword(userId, passwordEncoded);
				// The force-change flag is written only when a password row was stored; with no
				// password it is never set.
				if (forceChangePassword) {
					this.userDAO.setChangePassword(userId, 1);	
				}
			}
		}

	}
    /**
     * 根据用户名获取用户信息
     * @param userName 用户名，用于查找用户
     * @param ctx 权限上下文，包含调用者的权限信息
     * @return 返回找到的User对象，如果未找到，则返回null
     * @throws HubPermissionException 权限异常
     * @throws HubRuntimeException 在处理请求时可能遇到的内部错误
     */
    public User getUser(String userName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    	// No permission is asserted and ctx is unused; an unknown name returns null, which
    	// populateUserRoles tolerates.
    	User user =  userDAO.getUserByName(userName);
    	populateUserRoles(user);
    	return user;
    }

	/**
	 * 获取认证实体信息。
	 * 根据用户名从数据访问对象（DAO）中检索认证实体，并填充用户的角色信息。
	 *
	 * @param userName 用户名，用于唯一标识检索的认证实体。
	 * @param ctx 权限上下文，包含当前用户的权限信息。
	 * @return 返回检索到的认证实体。
	 * @throws HubPermissionException 权限异常。
	 * @throws HubRuntimeException 在执行过程中遇到Hub运行时错误时，抛出此异常。
	 */
	public AuthenticationEntity getAuthEntity(String userName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    	// Like getUser but also finds API clients; there is no permission check, and null is
    	// returned when nothing matches.
    	AuthenticationEntity auth = userDAO.getAuthEntityByIdentifier(userName);
    	populateUserRoles(auth);
    	return auth;
	}

	/**
	 * 根据用户名获取用户信息，供外部登录使用。
	 * @param userName 用户名
	 * @param ctx 权限上下文
	 * @return 返回获取到的用户信息，如果未找到用户，则抛出UserNotFoundException异常
	 * @throws UserNotFoundException 如果用户未找到，抛出此异常
	 * @throws HubPermissionException 权限异常
	 * @throws HubRuntimeException 在处理请求过程中遇到运行时错误时，抛出此异常
	 */
	public AuthenticationEntity getUserForExternalLogin(String userName, PermissionContext ctx)
					throws UserNotFoundException, HubPermissionException, HubRuntimeException {
		// Going through getUser means only people are found here, so an API client identifier
		// raises UserNotFoundException.
		AuthenticationEntity user = getUser(userName, ctx);
		if (user == null)
			throw new UserNotFoundException(userName);
		// Only the login timestamp is updated; unlike recordSuccessfulLogin, the invalid-login
		// count is left as it was.
		userDAO.updateLoginTimestamp(user.getId());
		return user;
	}

    /**
     * 根据用户ID获取用户信息。
     *
     * @param userId 用户ID，用于唯一标识需要查询的用户。
     * @param ctx 权限上下文，包含调用者的身份信息及权限级别。
     * @return 返回找到的用户对象，如果未找到，则返回null。
     * @throws HubPermissionException 权限异常。
     * @throws HubRuntimeException 在处理请求时可能遇到的内部错误。
     */
    public User getUserById(Integer userId, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
     	// No permission check; a missing id gives null, and populateUserRoles returns early on
     	// null.
     	User user = userDAO.getUserById(userId);
    	populateUserRoles(user);
    	return user;
    }

	/**
	 * 更新认证实体信息。
	 * 此方法允许更新特定用户认证实体的集合角色等信息，同时确保用户权限检查。
	 *
	 * @param identifier  用户标识符，用于定位要更新的用户认证实体。
	 * @param updatedAuth 更新后的认证实体对象，包含需要更新的信息。
	 * @param collections 表示用户集合名称的映射，键为集合名称，值为角色列表。未列出的集合将移除所有角色。
	 * @param ctx         权限上下文对象，用于验证当前用户是否有权执行此操作。
	 * @return 返回更新后的认证实体对象。
	 * @throws HubPermissionException 如果当前用户没有足够权限执行更新操作，抛出此异常。
	 * @throws HubRuntimeException    在执行更新过程中遇到Hub运行时错误，抛出此异常。
	 */
	public AuthenticationEntity updateAuthenticationEntityByIdentifier(String identifier, AuthenticationEntity updatedAuth, 
    		Map<String, List<String>> collections, 
    		PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    	// A null map is refused because every collection not in the map would otherwise have its
    	// roles cleared below.
    	if (collections==null)
    		throw new HubServiceException("collection names cannot be null");
    	permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER);
		// The three-argument overload asserts EDIT_USER again, refuses an identifier change and
		// self-demotion, copies the details and the hub-admin flag, and saves the entity before
		// the roles are touched.
		AuthenticationEntity authEntity = this.updateAuthenticationEntityByIdentifier(identifier, updatedAuth, ctx);
    	
    	// set rolebits on entity
    	List<HubCollection> allHubCollections = this.hubCollectionDAO.getAllCollections(true);
    	for (HubCollection hubCollection: allHubCollections) {
    		String collName = hubCollection.getName();
    		List<String> roleNames = collections.get(collName);
    		if (roleNames!=null) {
    			// Role.bitsForRoleSet folds the role names into the single int that the
    			// permissions object stores for each collection.
    			int roleBits = Role.bitsForRoleSet( roleNames);
    			authEntity.getPermissions().setCollectionRoles( collName, roleBits);
    		} else {
    			// No entry means set to zero roles
    			authEntity.getPermissions().setCollectionRoles( collName, 0);
    		}
    	}
    	// Database update
    	for (HubCollection hubCollection: allHubCollections) {
    		List<String> roles=collections.get(hubCollection.getName());
    		if (roles!=null) {
    			roleDAO.setRolesForUserCollection( authEntity.getId(), hubCollection.getId(), roles);
    		} else {
    			// An empty list clears every role the entity held in this collection.
    			roleDAO.setRolesForUserCollection( authEntity.getId(), hubCollection.getId(), Collections.emptyList());
    		}
    	}
		return authEntity;
    }
 /**
    * 根据用户名更新用户信息，包括Hub管理员权限。
    *
    * @param identifier  用户的唯一标识符
    * @param updatedAuth 更新后的用户信息对象
    * @param ctx         权限上下文，用于验证当前用户是否有权执行此操作
    * @return 返回更新后的认证实体对象
    * @throws HubPermissionException 如果当前用户没有足够的权限执行此操作
    * @throws HubRuntimeException    在执行过程中发生Hub运行时错误
    */
    public AuthenticationEntity updateAuthenticationEntityByIdentifier(String identifier, AuthenticationEntity updatedAuth, PermissionContext ctx)
    		throws HubPermissionException, HubRuntimeException        {
        if (identifier == null)
            throw new HubServiceException( "identifier cannot be null");
        if (updatedAuth == null)
            throw new HubServiceException( "updatedAuth cannot be null");
        permissionService.assertPermission( ctx, SecuredOperation.EDIT_USER);
        
        AuthenticationEntity authEntity = userDAO.getAuthEntityByIdentifier( identifier);
        if ( authEntity == null)
            throw new UserNotFoundException( "Could not get user", identifier);
        // The identifier is the lookup key and may not be renamed through this method; any
        // difference is refused before anything is written.
        if (identifier.equals(updatedAuth.getIdentifier()) == false)
            throw new HubServiceException( "Identifier cannot change.");

        // A caller whose token names this same identifier cannot clear their own hub-admin flag;
        // contexts without a token skip this guard.
        if (ctx.getUserRoles() != null && identifier.equals(ctx.getUserRoles().getUserName())) {
            if (updatedAuth.isHubAdmin() == false)
                throw new HubPermissionException(new LocalizableMessage("Cannot remove the hub admin role from yourself", new Object[]{identifier}));
        }
     
        // For people only the email and full name are copied; any other field on updatedAuth is
        // ignored, and the stored entity, not updatedAuth, is what gets saved.
        if (updatedAuth.isUser()) {
        	User updatedUser = (User)updatedAuth;
        	User user = (User)authEntity;
        	user.setEmail( updatedUser.getEmail());
        	user.setFullName( updatedUser.getFullName());
        }
        // The hub-admin flag is taken from updatedAuth for both people and API clients.
        authEntity.getPermissions().setHubAdmin( updatedAuth.getPermissions().isHubAdmin());

        this.userDAO.update(authEntity);
        return authEntity;
    }

      /**
		 * 用户自身更新信息的方法。
		 *
		 * @param userName 用户名
		 * @param fullName 用户全名
		 * @param email 用户邮箱
		 * @param ctx 权限上下文
		 * @throws HubPermissionException 如果用户权限不足
		 * @throws HubRuntimeException 如果运行时异常发生
		 */
	    public void selfUpdateUser(String userName,String fullName, String email, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
            // Only SELF_UPDATE_DETAILS is asserted; userName is not compared with the identity in
            // ctx here.
            permissionService.assertPermission( ctx, SecuredOperation.SELF_UPDATE_DETAILS);

            User user = this.userDAO.getUserByName( userName);
	        if (user == null)
	            throw new UserNotFoundException( "Could not get user", userName);
	        user.setFullName(fullName);
	        user.setEmail(email);
            this.userDAO.update(user);
	    }

	/**
	 * 重置用户密码。
	 * @param userName 用户名。
	 * @param passwordPlaintext 明文密码，如果为null则自动生成一个新密码。
	 * @param forceChangePassword 是否强制要求用户在下次登录时更改密码。
	 * @param ctx 权限上下文。
	 * @return 新密码。
	 * @throws PasswordPolicyViolationException 如果密码违反密码策略。
	 * @throws HubRuntimeException 如果发生运行时异常。
	 * @throws HubPermissionException 如果权限不足。
	 */
	public String resetUserPassword(String userName, String passwordPlaintext, boolean forceChangePassword, PermissionContext ctx)
            throws PasswordPolicyViolationException, HubRuntimeException, HubPermissionException {
		
		
    	// RESET_PASSWORD is checked before the lookup, so a caller without it gets a permission
    	// error even for an unknown name.
    	permissionService.assertPermission( ctx, SecuredOperation.RESET_PASSWORD);

    	AuthenticationEntity user = this.userDAO.getAuthEntityByIdentifier(userName);
    	if (user==null)
    		throw new UserNotFoundException( "Could not get user", userName);
    	// Roles are loaded so the "Web Service API" check in the generated-password branch sees
    	// the entity's current collection roles.
    	populateUserRoles( user);
    	// Forcing a change is only meaningful for people, so asking for it on an API client fails
    	// before any password is touched.
    	if (!user.isUser() && forceChangePassword)
    		throw new HubRuntimeException( "Cannot force change password for an Integration User");
    	if (passwordPlaintext != null) {
			// changePassword applies the full policy, including the history rule, stores the hash
			// and sets the force flag; for people it throws under external identity management.
			List<WebMessage> errors = this.changePassword( user, passwordPlaintext, forceChangePassword);
            if (errors.isEmpty() == false)
                throw new PasswordPolicyViolationException( "Password does not meet the existing policies", errors);
            // A supplied password unlocks a locked entity by setting status 0, but this branch
            // leaves the invalid-login count as it was.
            if (user.isLocked()){
            	this.userDAO.changeUserStatus(user.getId(), 0);
            }
		} else {
		    // no plaintext password, let's create a new one
			PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
			// A generated password skips PasswordPolicyChecker, always forces a change whatever
			// forceChangePassword says, and re-enables the entity with status 0 and a zero
			// invalid-login count.
			passwordPlaintext = getNewPassword(policy);
			String passwordEncoded;
			try {
				passwordEncoded = encoder.encodeToString(passwordPlaintext);
			} catch (HubEncodingException e) {
				throw new HubRuntimeException("error encoding password");
			}
			if (passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED) {
				throw new HubServiceException("Password is too long");
			}
			this.passwordDAO.addUserPassword(user.getId(), passwordEncoded);
			this.userDAO.setChangePassword(user.getId(), 1);
			this.userDAO.changeUserStatus(user.getId(), 0);
			this.userDAO.setInvalidLogin(user.getId(), 0);
			// The runtime is notified only for entities with the "Web Service API" role, because
			// only those are affected by a credential change there.
			if (user.getPermissions().hasRole("Web Service API")) {
				memcachedRuntimeUserNotify();
			}
		}
    	// Both branches return plaintext: the supplied password, or the newly generated one the
    	// caller must pass on.
    	return passwordPlaintext;
	}

	/**
	 * 生成用户密码。
	 * @param ctx 权限上下文，包含当前操作的权限信息。
	 * @return 生成的密码字符串。
	 * @throws HubRuntimeException 如果在生成密码过程中遇到运行时错误。
	 * @throws HubPermissionException 如果当前权限不足以执行密码生成操作。
	 */
    public String generateUserPassword( PermissionContext ctx) throws HubRuntimeException, HubPermissionException {

    	// The password is only generated and returned; nothing is stored, so the caller decides
    	// where it is used.
    	permissionService.assertPermission(ctx, SecuredOperation.GENERATE_PASSWORD);

    	PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
    	String passwordPlaintext = getNewPassword(policy);

		return passwordPlaintext;
    }

	/**
	 * 判断用户是否存在当前密码。
	 *
	 * @param userName 用户名。
	 * @return 如果用户存在且有密码记录，则返回true；否则返回false。
	 * @throws HubRuntimeException 如果身份由外部系统管理或发生运行时错误。
	 */
	public boolean isPasswordCurrent(String userName) throws HubRuntimeException {

		// Under external identity management this throws before any lookup rather than returning
		// false.
		checkNotExternallyManagedIdentity();
    	AuthenticationEntity user = this.userDAO.getAuthEntityByIdentifier(userName);
    	if (user==null)
    		return false;
    	// "Current" here only means a password row exists; age and expiry are not looked at.
    	AuthenticationPassword userPassword = passwordDAO.getPasswordByUserId(user.getId());
       	if (userPassword == null) {
    		return false;
    	}
        return true;
    }

	/**
	 * 修改认证实体的状态。
	 *
	 * @param identifier 用户的唯一标识符。
	 * @param status 新状态。
	 * @param ctx 权限上下文。
	 * @throws HubRuntimeException 如果操作过程中发生运行时异常。
	 * @throws HubPermissionException 如果当前操作没有足够的权限。
	 */
	public void changeAuthenticationEntityStatus(String identifier, int status, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		// 断言是否有足够的权限进行状态更改操作
		switch (status) {
			// Statuses 0 and 1 need CHANGE_USER_STATUS, 2 needs DELETE_USER, and any other value
			// is refused before the lookup, so an invalid status fails even for an unknown
			// identifier.
			case 0:
			case 1:
				permissionService.assertPermission(ctx, SecuredOperation.CHANGE_USER_STATUS);
				break;

			case 2:
				permissionService.assertPermission(ctx, SecuredOperation.DELETE_USER);
				break;
			default:
				throw new HubServiceException( "status with id=" + status + " is not valid");
		}
		// 通过用户名获取认证实体信息
		AuthenticationEntity auth = this.userDAO.getAuthEntityByIdentifier(identifier);
		// populateUserRoles returns at once on null, so calling it before the null check is
		// harmless and the missing case ends in UserNotFoundException below.
		populateUserRoles( auth); // 填充用户角色信息
		if (auth!=null) {
			// 更改认证实体的状态
			this.userDAO.changeUserStatus(auth.getId(), status);
			// 如果状态为启用，重置无效登录计数
			if (status==0) {
				// Re-enabling also clears the invalid-login count, so the entity is not relocked
				// on its next failed attempt.
				this.userDAO.setInvalidLogin(auth.getId(), 0);
			}
			// 如果用户拥有特定角色，通知运行时用户变化
			if (auth.getPermissions().hasRole("Web Service API")) {
				memcachedRuntimeUserNotify();
			}
			// 如果状态为1（禁用）或2，撤销用户的安全令牌
            if (status==1 || status==2) {
            	// Tokens already issued are revoked for status 1 or 2, so disabling an entity also
            	// ends its existing sessions.
            	ServiceLocator.getInstance().getSecurityTokenService().revokeTokenByIdentifier(auth.getIdentifier());
            }
		} else {
			// 如果用户不存在，抛出异常
			throw new UserNotFoundException("User could not be found to be updated", identifier);
		}
	}

    /**
     * 删除认证实体。
     * 通过指定的标识符删除认证实体（用户或集成用户IntegrationUser），并确保操作者有足够的权限。
     *
     * @param identifier 认证实体的唯一标识符。
     * @param ctx 权限上下文，包含操作者的权限信息。
     * @throws UserNotFoundException 如果指定的认证实体不存在。
     * @throws HubPermissionException 如果操作者没有足够的权限删除认证实体。
     * @throws HubRuntimeException 在执行过程中发生运行时错误。
     */
	public void deleteAuthenticationEntity( String identifier, PermissionContext ctx)
	        throws UserNotFoundException, HubPermissionException, HubRuntimeException {
		// DELETE_USER is checked before the lookup, so an unknown identifier without the
		// permission reports the permission failure.
		permissionService.assertPermission(ctx, SecuredOperation.DELETE_USER);

		AuthenticationEntity auth = this.userDAO.getAuthEntityByIdentifier(identifier);
		if (auth!=null) {
			// The release runs before deleteUsers, while the id still refers to an existing
			// entity.
			this.projectDAO.releaseAllObjectsByUser(auth.getId());
			this.userDAO.deleteUsers(new Integer[]{auth.getId()} );
			if (auth.getPermissions().hasRole("Web Service API")) {
				memcachedRuntimeUserNotify();
			}
            // Tokens are revoked after the row is deleted, using the identifier read before the
            // deletion.
            ServiceLocator.getInstance().getSecurityTokenService().revokeTokenByIdentifier(auth.getIdentifier());
        } else {
            throw new UserNotFoundException("User could not be found to be updated", identifier);
        }
	}

	/**
	 * 获取所有用户列表，仅返回操作者有权查看的用户。
	 *
	 * @param includeDisabled 是否包含已禁用的用户。
	 * @param ctx 权限上下文，包含操作者的权限信息。
	 * @return 用户列表。
	 * @throws HubPermissionException 如果操作者没有列出用户的权限。
	 * @throws HubRuntimeException 在执行过程中发生运行时错误。
	 */
	public List<User> getUserAll( boolean includeDisabled, PermissionContext ctx)
	        throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		// The cast to User below relies on this flag combination returning only User objects;
		// getApiClientAll uses (includeDisabled, false, true) and casts to ApiClient.
		List<AuthenticationEntity> authEntities = this.userDAO.getAuthEntityAll( includeDisabled, true, false);
		List<User> users = new ArrayList<>( authEntities.size());
		for (AuthenticationEntity u : authEntities) {
			populateUserRoles(u);
			users.add((User)u);
		}
		// Filter out users the user is not allowed to see
        return this.permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, users);
	}

	/**
	 * 获取所有用户和API客户端的认证实体列表，仅返回操作者有权查看的实体。
	 *
	 * @param includeDisabled 是否包含已禁用的认证实体。
	 * @param ctx 权限上下文，包含操作者的权限信息。
	 * @return 认证实体列表。
	 * @throws HubPermissionException 如果操作者没有列出用户的权限。
	 * @throws HubRuntimeException 在执行过程中发生运行时错误。
	 */
	public List<AuthenticationEntity> getAuthEntitiesAll( boolean includeDisabled, PermissionContext ctx)
	        throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		// With both flags true, the list mixes User and ApiClient instances, so it is returned as
		// AuthenticationEntity and never cast.
		List<AuthenticationEntity> auths = this.userDAO.getAuthEntityAll( includeDisabled, true, true);
		for (AuthenticationEntity a : auths) {
			populateUserRoles(a);
		}
		// Filter out users the user is not allowed to see
        return this.permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, auths);
     }

	/**
	 * 获取指定日期之后的登录次数。
	 *
	 * @param date 起始日期。
	 * @param ctx 权限上下文，包含操作者的权限信息。
	 * @return 登录次数。
	 * @throws HubPermissionException 如果操作者没有查看用户摘要的权限。
	 * @throws HubRuntimeException 在执行过程中发生运行时错误。
	 */
	public int getLoginsSince( Date date, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    	// The count comes straight from the DAO; USERS_SUMMARY is the only gate.
    	permissionService.assertPermission(ctx, SecuredOperation.USERS_SUMMARY);

    	return this.userDAO.getLoginsSince(date);
	}

	/**
	 * 自我更改密码方法。
	 * 允许用户在提供正确的用户名和现有密码的情况下更改自己的密码。
	 *
	 * @param userName 用户名。
	 * @param existingPassword 当前密码。
	 * @param newPassword 新密码。
	 * @param ctx 权限上下文，当前方法中未使用。
	 * @return 包含密码更改操作结果的WebMessage列表。
	 * @throws LoginFailedException 如果登录失败。
	 * @throws AuthenticationLockedException 如果认证被锁定。
	 * @throws HubRuntimeException 如果Hub系统内部发生错误。
	 */
	public List<WebMessage> selfChangePassword(String userName, String existingPassword,String newPassword, PermissionContext ctx)
            throws LoginFailedException, AuthenticationLockedException, HubRuntimeException {
		// 验证用户身份并获取用户对象
		User user = this.authenticateAndGetUser(userName, existingPassword);
        // authenticateAndGetUser runs first and already rejects a null name or a blank existing
        // password and records a successful login before these checks.
        if (userName == null)
            throw new IllegalArgumentException("user name cannot be null");
		if (existingPassword == null)
			throw new IllegalArgumentException("existing password cannot be null");
		if (newPassword == null)
            throw new IllegalArgumentException( "New password cannot be null");
		// 更改用户密码
		return this.changePassword( user, newPassword, false);
	}

	/**
	 * 更改用户密码。
	 *
	 * @param user 用户实体，表示要更改密码的用户。
	 * @param password 新密码。
	 * @param forceChangePassword 是否强制要求用户在下次登录时更改密码。
	 * @return 包含操作结果消息的列表。
	 * @throws HubRuntimeException 在执行过程中遇到问题时抛出。
	 */
	public List<WebMessage> changePassword(AuthenticationEntity user, String password, boolean forceChangePassword)
            throws HubRuntimeException {

		// The external-identity guard applies only to people; API clients may still change their
		// password under external management.
		if (user.isUser())
			checkNotExternallyManagedIdentity();

		// Policy errors come back as messages rather than exceptions, and nothing is stored unless
		// that list is empty.
		List<WebMessage> errors = checkPassword(user, password, forceChangePassword);
        if (errors.isEmpty() == true) {
            try {
                String passwordEncoded = encoder.encodeToString(password);

                // Example: a 512-character encoded form is stored, while 513 characters adds a
                // severity-2 "Password is too long" message and stores nothing.
                if (passwordEncoded.length() <= MAX_CHARACTERS_PASSWORD_ENCRYPTED) {
                    this.passwordDAO.addUserPassword(user.getId(), passwordEncoded);
                    // Passing false clears any earlier force flag, such as the one set by expiry
                    // at login, once a valid new password is stored.
                    this.userDAO.setChangePassword( user.getId(), forceChangePassword ? 1 : 0);
                    if (user.getPermissions().hasRole("Web Service API")) {
                     	memcachedRuntimeUserNotify();
                    }
                } else {
                    errors.add(new WebMessage(new LocalizableMessage("Password is too long"), 2));
                }
            } catch (Exception e) {
                errors.add(new WebMessage(new LocalizableMessage("Error encoding password"), 2));
            }
        }
        return errors;
    }

	/**
	 * 检查提供的密码是否符合当前配置属性中的密码策略。
	 *
	 * @param password 待检查的密码字符串。
	 * @return 包含密码策略相关错误或警告信息的WebMessage列表。如果密码符合策略，返回空列表。
	 * @throws HubRuntimeException 如果在检查密码策略时遇到Hub系统内部错误。
	 */
	public List<WebMessage> checkPassword(String password) throws HubRuntimeException{

		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
        // An empty history list means only the password's own content is checked, with no history
        // or name comparison.
        PasswordPolicyChecker checker = new PasswordPolicyChecker(encoder, policy, Collections.emptyList());
        return checker.checkPassword( password);
    }

	/**
	 * 检查用户密码是否符合当前配置属性中的密码策略。
	 *
	 * @param user 认证实体，代表需要检查密码的用户。
	 * @param password 待检查的密码字符串。
	 * @param forceChangePassword 是否强制要求用户在下次登录时更改密码的标志。
	 * @return 包含密码策略相关错误或警告信息的WebMessage列表。如果密码符合策略，返回空列表。
	 * @throws HubRuntimeException 如果在检查密码策略时遇到Hub系统内部错误。
	 */
	public List<WebMessage> checkPassword(AuthenticationEntity user, String password, boolean forceChangePassword)
            throws HubRuntimeException{
		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
		List<AuthenticationPassword> previousPasswords;
        // When the policy sets a repeat limit N, the last N stored passwords are loaded; 0 turns
        // the history check off.
        if (policy.getPreviousPasswordsNoRepeat() > 0) {
            previousPasswords = this.passwordDAO.getAllPasswordsByUserId( user.getId(), policy.getPreviousPasswordsNoRepeat());
        } else {
            previousPasswords = Collections.emptyList();
        }
        // API clients have no full name, so null is passed and the checker has only the identifier
        // to compare against.
        String fullName = user instanceof User?((User)user).getFullName():null;
        PasswordPolicyChecker checker = new PasswordPolicyChecker(encoder, policy, previousPasswords);
        return checker.checkPassword( user.getIdentifier(), fullName, password);
	}

	/**
	 * 预警密码过期的方法。
	 * 根据密码策略配置，在预警期内返回距离密码过期的剩余天数。
	 * 如果未配置警告天数或过期时间间隔，或尚未进入预警期，将返回-1。
	 *
	 * @param userId 用户ID。
	 * @return 距离密码过期的剩余整天数；-1表示未配置预警策略或尚未进入预警期。
	 * @throws HubRuntimeException 如果在处理过程中遇到运行时错误。
	 */
	public int warnPasswordExpire(Integer userId) throws HubRuntimeException {

		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
		// The password row is read before the policy test, and the row is used only when both
		// settings are positive.
		AuthenticationPassword userPassword = this.passwordDAO.getPasswordByUserId( userId);
		// Both the warning window and the expiry interval must be positive; otherwise -1 is
		// returned.
		if (policy.getPasswordExpireWarnDays() > 0 && policy.getPasswordExpireIntervalDays() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(userPassword.getCreated());
			cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireIntervalDays());
			Date expiry = cal.getTime();
			// Example: with an interval of 90 and 7 warning days, warnings start at day 83; at day
			// 85.5 the difference is 4.5 days and 4 is returned.
			cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireWarnDays()*-1);
			Date warn = cal.getTime();
			Date now = Calendar.getInstance().getTime();
			if (now.after(warn)) {
				long diff = expiry.getTime() - now.getTime();
				// The integer cast truncates toward zero; after expiry the result is zero or
				// negative, and a value of -1 then looks the same as the no-warning result.
				int diffDays = (int) (diff / (1000 * 60 * 60 * 24));
				return diffDays;
			}
		}
		return -1;
	}

	/**
	 * 更新所有用户的密码。
	 *
	 * @param newPassword 要设置的新密码。
	 * @param ctx 权限上下文，包含执行当前操作的权限信息。
	 * @return 密码变更验证的错误信息列表。
	 * @throws HubPermissionException 如果权限上下文没有足够的权限执行此操作。
	 * @throws HubRuntimeException 如果在更新密码过程中遇到运行时错误。
	 */
	public List<WebMessage> updateAllUserPasswords(String newPassword,  PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		// The order is: external-identity guard, null check, then CHANGE_ALL_USER_PASSWORDS, so
		// each failure type takes precedence over the later ones.
		checkNotExternallyManagedIdentity();

		if (newPassword == null)
            throw new IllegalArgumentException( "New password cannot be null");
    	permissionService.assertPermission( ctx, SecuredOperation.CHANGE_ALL_USER_PASSWORDS);

		try {
			// The length limit is tested on the encoded form before the policy, so an over-long
			// password fails with an exception rather than a message.
			String passwordEncoded = encoder.encodeToString(newPassword);
	        if (passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED) {
	            throw new HubServiceException("Encoded password is too long");
	        }
	        
	        // The fixed GSE_PASSWORD_POLICY is used instead of the configured policy, and history
	        // is passed as null.
	        PasswordPolicyChecker checker = new PasswordPolicyChecker(encoder, GSE_PASSWORD_POLICY, null);
	        List<WebMessage> errors = checker.checkPassword( newPassword);
	        if (errors.size() < 1) {
	            // One encoded value is added for every user, the force-change flag is cleared for
	            // all of them, and the runtime is notified whatever roles they hold.
	            this.passwordDAO.addPasswordAllUsers(passwordEncoded);
	            this.userDAO.setChangePasswordAllUsers(0);
	            memcachedRuntimeUserNotify();
	        } 
	        return errors;
		} catch (HubEncodingException | HubRuntimeException e) {
			throw new HubServiceException("Error udpating all user passwords", e);
		}
	}

    /**
     * 更新GSE系统用户的密码。
     *
     * @param newPassword 新密码
     * @param ctx         权限上下文
     * @return 返回更新过程中产生的错误消息列表
     * @throws HubPermissionException 权限异常
     * @throws HubRuntimeException    运行时异常
     */
	public List<WebMessage> updateGSESystemUserPassword(String newPassword,  PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		if (newPassword == null)
            throw new IllegalArgumentException( "New password cannot be null");
    	// Unlike updateAllUserPasswords, this does not check external identity management, because
    	// it writes a config property rather than user password rows.
    	permissionService.assertPermission( ctx, SecuredOperation.CHANGE_GSE_USER_PASSWORD);

		try {
			String passwordEncoded = encoder.encodeToString(newPassword);
	        if (passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED) {
	            throw new HubServiceException("Encoded password is too long");
	        }

	        PasswordPolicyChecker checker = new PasswordPolicyChecker(encoder, GSE_SYSUSER_PASSWORD_POLICY, null);
	        List<WebMessage> errors = checker.checkPassword(newPassword);

	        if (errors.size() < 1) {
	        	// The value is stored under the GSE_AUTH_NAME config key with encodeToString;
	        	// authenticationGSESysUser later checks logins against it with encoder.compare.
	        	configDAO.insertStringProperty(GSE_AUTH_NAME, encoder.encodeToString( newPassword), true);
	        	log.warn( "gse user password updated");
	        }
	        return errors;
		} catch (HubEncodingException | HubRuntimeException e) {
			throw new HubServiceException( "Error udpating all user passwords", e);
		}
	}

	/**
	 * 记录用户的成功登录信息。
	 * @param auth 认证实体，包含用户信息。
	 * @throws HubRuntimeException 如果在运行时遇到问题。
	 */
	private void recordSuccessfulLogin(AuthenticationEntity auth) throws HubRuntimeException{
		// The invalid count is reset before the timestamp; the callers that wrap this catch
		// HubStorageException so a storage failure here does not block the login.
		this.userDAO.setInvalidLogin(auth.getId(), 0);
		this.userDAO.updateLoginTimestamp(auth.getId());
	}

	/**
	 * 记录无效登录尝试。
	 *
	 * @param user 用户对象，包含认证相关的信息。
	 * @return 如果账户被锁定，返回true；否则返回false。
	 * @throws HubRuntimeException 当发生运行时错误时抛出。
	 */
	private boolean recordInvalidLogin(UserAuth user) throws HubRuntimeException {
		PasswordPolicy policy = ServiceLocator.getInstance().getConfigPropertyService()._getPasswordPolicy();
		boolean locked = false;
		// Example: with a limit of 5 and 4 prior failures, 4 + 1 reaches 5, so locked is true; a
		// limit of 0 never locks, and non-real entries never lock.
		if ((user.isRealUser()) && policy.getInvalidLogins() > 0 && policy.getInvalidLogins() <= user.getInvalidLogins() + 1) {
			locked = true;
		}
		// The count is incremented for every entry, with the lock flag and a flag marking non-real
		// entries passed along to the DAO.
		this.userDAO.incrementInvalidLogin(user.getUserId(), locked, !user.isRealUser());

        // The lock result is returned, but the login methods here ignore it and throw
        // LoginFailedException either way.
        return locked;
	}

	/**
	 * 处理用户名输入
	 *
	 * @param userName 输入的用户名字符串。
	 * @return 处理后的用户名字符串。
	 */
	public String normaliseUserName( String userName) {
	    // Every lookup and creation path in this class runs identifiers through this, so it
	    // defines which spellings count as the same user.
	    return User.normaliseUserName(userName);
	}

	/**
	 * These wrappers expose User's static validators so callers outside the model apply the same
	 * rules that createAuthenticationEntity applies on creation.
	 */
	public void validateUserName( String username) throws InputValidationException {
		User.validateUserName(username);
	}

	public void validateEmail( String email) throws InputValidationException {
		User.validateEmail(email);
	}
	public void validateFullName( String fullname) throws InputValidationException {
		User.validateFullName(fullname);
	}

	/**
	 * existingUser only chooses between the two error messages; it does not change which role sets
	 * are accepted.
	 */
	public void validatePermissions(boolean existingUser,
			boolean apiClient, 
			boolean hubAdminPermission, 
			Map<String, List<String>> collNames) throws InputValidationException, HubServiceException {
		if (apiClient) {
			for (String collectionName: collNames.keySet()) {
				// Example: bits 2 or 8 alone give 2|0xa or 8|0xa, both equal to 10 and accepted,
				// while bit 4 gives 14 and is refused; any role bits for an API client must lie
				// within 0xa.
				int roleBits = Role.bitsForRoleSet( collNames.get( collectionName));
				// 集成用户的角色位只允许在0x0a范围内
				if (!(roleBits == 0 
					|| 10 == (roleBits | 0xa))
					) {
					throw new InputValidationException(new LocalizableMessage("Integration user has Permissions in Collection {0} which are not allowed. Integration users can only have Deployment Admin role in Collections", new Object[]{collectionName}));
				}
			}
		} else if(isExternallyManagedIdentity()) {
			// Under external identity management people may not hold role value 8 in any
			// collection; API clients are handled by the branch above instead.
			for (String collectionName: collNames.keySet()) {
				int roleBits = Role.bitsForRoleSet( collNames.get( collectionName));
				if (Role.roleBitsContainsRole( roleBits, 8)) {
					if (existingUser) {
						throw new InputValidationException(new LocalizableMessage("Only Integration users can have Determinations API Permissions"));
					} else {
						throw new InputValidationException(new LocalizableMessage("Only Integration users can have Determinations API Permissions. You should remove Determinations API Permissions to Update this user"));
					}
				}
			}
		}
	}

	/**
	 * Admins and the internal system context start from every hub collection, anyone else from the
	 * collections in their token, and the result keeps only those where opType is allowed.
	 */
	public Set<String> getCollectionsForNewObject(SecuredOperation opType, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		// Admins and the internal system context start from all hub collections, others from their own collections;
		// the candidates are then filtered to those in which the operation is allowed.
		
		AuthenticationToken token = ctx.getUserRoles();
        final List<String> candidateCollectionNames;
        
        // The internal-context test comes first, so token.isAdmin() is reached only when the
        // context is not internal.
        if(ctx.isInternalSystemPermissionContext() || token.isAdmin()) {
        	List<HubCollection> candidateHubCollections = this.hubCollectionDAO.getAllCollections(true);
            candidateCollectionNames = new ArrayList<>(candidateHubCollections.size());
            for (HubCollection g : candidateHubCollections) {
            	candidateCollectionNames.add( g.getName());
            }
        }else {
        	candidateCollectionNames = token.getHubCollections();
        }
        
		// The result may be empty when the caller holds opType in none of the candidate
		// collections.
		return permissionService.filterHubCollectionsForUser(ctx, opType, candidateCollectionNames);
	}

    /**
     * 身份验证GSE系统用户。
     *
     * @param gseUser 用户名。
     * @param password 用户密码。
     * @throws LoginFailedException 登录失败异常。
     * @throws HubRuntimeException 运行时异常。
     */
	public void authenticationGSESysUser(String gseUser, String password) throws LoginFailedException, HubRuntimeException {
		// Only the fixed GSE_AUTH_NAME is accepted as the user name; any other name fails before
		// the stored property is read.
		if (GSE_AUTH_NAME.equals( gseUser) == false) {
			throw new LoginFailedException("gse user did not match");
		}
		Property authProp = this.configDAO.getProperty(GSE_AUTH_NAME, false);
		// A missing, null or empty stored value always fails the login and is logged as an error,
		// so there is no password for which this succeeds by default.
		if (authProp != null && authProp.isValueNull() == false && authProp.getStringValue().length() > 0) {
			try {
				// encoder.compare is given the stored encoded value first and the supplied
				// plaintext second, the same order used for user logins.
				if (encoder.compare(authProp.getStringValue(), password) == false) {
					throw new LoginFailedException( "gse_auth password did not match");
				}
			} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
				throw new HubRuntimeException( "error encoding gse_auth", e);
			}
		} else {
			log.error( "gse_auth property was missing or empty");
			throw new LoginFailedException();
		}
	}

	/**
	 * 检查身份是否由外部系统管理，如果是则抛出运行时异常。
	 *
	 * @throws HubRuntimeException 如果身份是由外部系统管理的。
	 */
	private void checkNotExternallyManagedIdentity() throws HubRuntimeException {
		// The guard goes through isExternallyManagedIdentity, so a storage failure surfaces as
		// HubServiceException rather than this message.
		if (isExternallyManagedIdentity())
			throw new HubRuntimeException("User identity is being externally managed");
	}

	/**
	 * 判断当前身份是否由外部系统管理。
	 *
	 * @return 如果用户身份由外部系统托管则返回true，否则返回false。
	 * @throws HubServiceException 如果在检查身份过程中遇到Hub存储异常。
	 */
	private boolean isExternallyManagedIdentity() throws HubServiceException {
		try {
			// A missing property means identity is managed locally; any integer value above 0
			// switches to external management.
			Property p = configDAO.getProperty( "externally_managed_identity", false);
			return p!=null && p.getIntegerValue().intValue()>0;
		} catch (HubStorageException e) {
			throw new HubServiceException( "Error checking the externally managed status of the runtime", e);
		}
	}

	/**
	 * There is no permission check and no ctx; a missing identifier passes null through
	 * populateUserRoles and returns it.
	 */
	public ApiClient getApiClientByIdentifier( String identifier) throws UserNotFoundException, HubPermissionException, HubRuntimeException {
		ApiClient client = this.userDAO.getClientByIdentifier(identifier);
		populateUserRoles(client);
		return client;
	}

	public List<ApiClient> getApiClientAll( boolean includeDisabled, PermissionContext ctx)  throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		// The flags select API clients only, which the ApiClient cast below depends on.
		List<AuthenticationEntity> auths = this.userDAO.getAuthEntityAll(includeDisabled,false,true);
		List<ApiClient> clients = new ArrayList<>( auths.size());
		for (AuthenticationEntity c:auths) {
			populateUserRoles(c);
			clients.add((ApiClient)c);
		}
		// Filter out users the user is not allowed to see
        return  this.permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, clients);
	}

	/**
	 * A new generator is built from the given policy on every call, so each password follows
	 * whatever policy the caller fetched.
	 */
	private static String getNewPassword( PasswordPolicy policy) {
        PasswordGenerator pwg = new PasswordGenerator( policy);
        return pwg.generate();
	}

	/**
	 * Uses the same generator rules as getNewPassword, so a supplied password passes when it could
	 * have come from the generator under this policy.
	 */
	private static boolean validateGeneratedPassword(String passwordPlaintext, PasswordPolicy policy) {
        PasswordGenerator pwg = new PasswordGenerator( policy);
        return pwg.validate(passwordPlaintext);
	}

	private void memcachedRuntimeUserNotify() {
        // When memcached is disabled this is a no-op and nothing is sent.
        if (memcachedDAO.isEnabled()) {
            // wait for a response
            Future<Boolean> b = memcachedDAO.sendRuntimeUserChangeMessageAsync();
            try {
                // get() blocks the caller until the send completes; any failure is only logged, so
                // the user change that triggered it still stands.
                b.get();
            } catch (Exception e) {
                log.error( "Unable to notify clients of property updates using memcached", e);
            }
        }
	}

	/**
	 * 用户角色填充方法。
	 *
	 * @param user 需要填充角色的认证实体。
	 * @throws HubStorageException 如果存储操作失败时抛出。
	 */
	private void populateUserRoles(AuthenticationEntity user) throws HubStorageException {
		// Returning on null lets the lookup methods call this before checking whether anything was
		// found.
		if (user == null) return;

		// One role query is made per collection the entity belongs to, so the cost grows with its
		// collection count.
		List<HubCollection> hubCollections = this.hubCollectionDAO.getCollectionsByUserId(user.getId(), true);

		for (HubCollection g : hubCollections) {
			SortedMap<String, Role> roles = this.roleDAO.getRoleIdsForUserCollection(user.getId(), g.getId());
			int roleBits = Role.bitsForRoleSet(roles.keySet());
			// addCollectionRoles adds to whatever the permissions object already holds, whereas
			// the update method uses setCollectionRoles to replace values.
			user.getPermissions().addCollectionRoles(g.getName(), roleBits);
		}
	}

	/**
	 * 获取用户信息并记录登录事件。
	 *
	 * @param identifier 用户名
	 * @return 返回用户对象
	 * @throws LoginFailedException 当登录失败时抛出
	 * @throws HubRuntimeException 当Hub运行时遇到问题时抛出
	 */
	public User getUserAndRecordLogin(String identifier) throws LoginFailedException, HubRuntimeException {
		// No password is checked here; the entity must exist and be enabled, roles are loaded, and
		// a storage failure while recording the login is only logged.
		User user = this.userDAO.getUserByName(identifier);
		if (user != null) {
			if (user.isEnabled()) {
				populateUserRoles(user);
				try {
					recordSuccessfulLogin(user);
				} catch (HubStorageException e) {
					log.error("Error recording successful login of user " + identifier, e);
					// Not a fatal error though!
				}
			} else {
				throw new LoginFailedException("User is disabled");
			}
		} else {
			throw new LoginFailedException("user not found for identifier " + identifier);
		}
		return user;
	}

	/**
	 * 根据用户名获取认证实体并记录登录。
	 *
	 * @param identifier 用户名
	 * @return 认证实体对象
	 * @throws LoginFailedException 当登录失败时抛出
	 * @throws HubRuntimeException 当Hub运行时遇到问题时抛出
	 */
	public AuthenticationEntity getAuthEntityAndRecordLogin(String identifier) throws LoginFailedException, HubRuntimeException {
		// Same flow as getUserAndRecordLogin but also finds API clients, since the lookup is by
		// identifier across both kinds.
		AuthenticationEntity auth = this.userDAO.getAuthEntityByIdentifier(identifier);
		if (auth != null) {
			if (auth.isEnabled()) {
                populateUserRoles(auth);
				try {
					recordSuccessfulLogin(auth);
				} catch (HubStorageException e) {
					log.error("Error recording successful login of user " + identifier, e);
					// Not a fatal error though!
				}
			} else {
				throw new LoginFailedException("User is disabled");
			}
		} else {
			throw new LoginFailedException("User not found for identifier: " + identifier);
		}
		return auth;
	}


	/**
	 * 除指定排除的用户ID之外，禁用所有其他用户。
	 *
	 * @param exclude 需要排除的用户ID。
	 * @param ctx 权限上下文，包含执行当前操作的用户或系统信息。
	 * @throws HubRuntimeException 如果操作失败，则抛出此运行时异常。
	 * @throws HubPermissionException 如果当前权限不足以执行此操作，则抛出此异常。
	 */
	public void disableAllUsersExcept(int exclude, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		// EDIT_USER is the only permission required even though this affects every entity except
		// the one with the excluded id.
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER);
		try {
			// A HubStorageException from the bulk update is wrapped as HubRuntimeException with a
			// message naming the operation.
			this.userDAO.changeAllUserStatus(1, 0, new Integer( exclude));
		} catch (HubStorageException e) {
			throw new HubRuntimeException( "Error disabling users", e);
		}
	}

	/**
	 * 禁用所有外部API客户端。
	 * @param ctx 权限上下文。
	 * @throws HubRuntimeException 如果在禁用API客户端的过程中遇到问题。
	 * @throws HubPermissionException 权限异常。
	 */
	public void disableAllExternalAPIClients(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER);
        try {
            // Passing null as the exclusion means no entity is spared by id in this bulk status
            // change.
            this.userDAO.changeAllUserStatus(1, 2, null);
        } catch (HubStorageException e) {
            throw new HubRuntimeException( "Error disabling API Clients", e);
        }
    }

}
