package com.oracle.determinations.util.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The ClassWrapper is used to wrap class behaviors through reflection. The ClassWrapper has 3 basic functions. 
 * <ol>
 * <li>Create instances of the wrapped class.
 * <li>Call methods on instances of the wrapped class. 
 * <li>Interrogate the interface of the wrapped class.
 * </ol>
 */
public class ClassWrapper {
	private Class<?> impl;
	private Constructor<?> nullaryConstructor = null;
	
	/**
	 * Construct the wrapper for passed in object.
	 * @param obj
	 */
	public ClassWrapper(Object obj) {
		// Throws NullPointerException on a null obj.
		this(obj.getClass());
	}

	/**
	 * Cache the constructor that builds this class. Not all classes provide constructors for the wrapper to find or call.
	 * Only allow for nullary constructors here now.
	 * @param cls A Class object for the class being wrapped.
	 */
	public ClassWrapper(Class<?> cls) {
		impl = cls;
		init();
	}
	
	private void init() {
		// Check for nullary constructor
		if (!this.impl.isLocalClass() && !Modifier.isAbstract(this.impl.getModifiers())) {
			try {
				// getConstructor finds only public constructors, so a non-public no-arg
				// constructor leaves this null.
				nullaryConstructor = this.impl.getConstructor();
			} catch (NoSuchMethodException e) {
				// NO OP
			}
		}
	}
	
	public boolean isNullaryConstructable() {
		return nullaryConstructor != null;
	}
		
	/**
	 * Attempt to create the wrapped class instance.
	 * @return: An Object that resembles the wrapped class.
	 * @throws ReflectionWrapperException Indicates the constructor is not available for some reason.
	 */
	public Object createInstance() throws ReflectionWrapperException {
		if (nullaryConstructor == null)
			throw new ReflectionWrapperException("Class '"+getCanonicalName()+"' cannot be constructed by reflection, or requires arguments.");
		try {
			// Any failure, including an exception thrown by the constructor itself, is wrapped as
			// a plain ReflectionWrapperException, not the target variant.
			return nullaryConstructor.newInstance(new Object[0]);
		} catch (Exception ex) {
			throw new ReflectionWrapperException(ex.getMessage(), ex);
		}
	}

	/**
	 * Create an instance of the wrapped class using a constructor that takes the types of values passed in.
	 * @param args the constructor arguments.
	 * @return An Object that resembles the wrapped class.
	 * @throws ReflectionWrapperException Indicates the constructor is not available for some reason.
	 */
	public Object createInstance(Object[] args) {
		// Signature uses runtime classes, so a constructor declared with a supertype or primitive
		// parameter is not found, and a null argument throws NullPointerException.
		Class<?>[] signature = new Class[args.length];
		for (int i = 0; i < args.length; i++)
			signature[i] = args[i].getClass();
		return createInstance(args, signature);
	}

	/**
	 * Create an instance of the wrapped class using a specified constructor.
	 * @param args the constructor arguments.
	 * @param signature the types of the constructor's parameters.
	 * @return  An Object that resembles the wrapped class.
	 * @throws ReflectionWrapperException Indicates the constructor is not available for some reason.
	 */
	public Object createInstance(Object[] args, Class<?>[] signature) {
	    if (args.length != signature.length) {
	        throw new IllegalArgumentException("The number of arguements must match the specified signature");
	    }
	    // Null arguments skip the type check; any non-null argument must fit its declared
	    // parameter type.
	    for(int i=0; i<args.length; i++){
            if (args[i] != null && !signature[i].isAssignableFrom(args[i].getClass()) ) {
                throw new IllegalArgumentException("Can not assign type: "+ signature[i].toString() + " from " + args[i].getClass().toString());
            }
    	}
		try {
			// The lookup is exact on the signature, with no assignability search unlike getMethod.
			Constructor<?> c = impl.getConstructor(signature);
			return c.newInstance(args);
		} catch (Exception ex) {
			throw new ReflectionWrapperException(ex);
		}
	}
	
	/**
	 * Determine if the object passed in is of the wrapped class type.
	 * @param obj
	 * @return true if the object is of wrapped class type.
	 */
	public boolean isClassWrapperForObject(Object obj) {
		// Exact class equality: an instance of a subclass returns false.
		return impl.equals(obj.getClass());
	}

	@Override
	public String toString() {
		return "ClassWrapper{" +
				"impl=" + impl +
				'}';
	}
	
	/**
	 * Get the wrapped class.
	 * @return class reference  
	 */
	public Class<?> getWrappedClass() {
		return impl;
	}

	public boolean isInterface() {
		return impl.isInterface();
	}

	public Class<?>[] getInterfaces() {
		return impl.getInterfaces();
	}


	/**
	 * Get the name of the wrapped class.
	 * @return the name of the wrapped class.  
	 */
	public String getName() {
		return impl.getName();
	}
	
	/**
	 * Get the canonical name of the wrapped class.
	 * @return the canonical name of the wrapped class.  
	 */
	public String getCanonicalName() {
		return impl.getCanonicalName();
	}

	/**
	 * Returns true if the wrapped class or interface is the same as, or a superclass or superinterface of,
	 * the class represented by the parameter.
	 * @param valueClass
	 * @return true if instances of valueClass can be assigned to variables of the wrapped class.
	 */
	public boolean isAssignableFrom(Class<?> valueClass) {
		return impl.isAssignableFrom(valueClass);
	}
	
	private Field getField(String name) {
		try {
			// Public fields only, including inherited ones; any lookup failure, including a null
			// name, yields null.
			return impl.getField(name);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Does the wrapped class have a public field with the specified name.
	 * @param name
	 * @return true if this object represents a class or interface that has a public field with the specified name.
	 */
	public boolean hasField(String name) {
		return getField(name) != null;
	}

	/**
	 * Reads the value of the public field with the specified name from the target.
	 * @param target
	 * @param name
	 * @return the value of the field when a field with the specified name exists.
	 *
	 * @throws ReflectionWrapperException Indicates the field is not available for some reason.
	 */
	public Object invokeField(Object target, String name) {
		Field f = getField(name);
		if (f == null) {
			throw new ReflectionWrapperException("No such field exists");
		}
		try {
			return f.get(target);
		} catch (IllegalArgumentException ex) {
			// Field.get reports a wrong target type with an IllegalArgumentException whose cause
			// may be null, which would raise NullPointerException here.
			throw new ReflectionTargetWrapperException(ex.getCause().getMessage(),ex.getCause());
		} catch (Exception ex) {
			throw new ReflectionWrapperException(ex.getMessage(), ex);
		}
	}

	/**
	 * Does the wrapped class have a public method with the specified name and parameters types.
	 * Side effects: will return true if methods with the same name and parameters types exist
	 * but have different return types.
	 *
	 * @param name of the public method to search for.
	 * @param parameterTypes
	 * @return true if this object represents a class or interface that has a public method with the specified name and parameters types.
	 */
	public boolean hasMethod(String name, Class<?>[] parameterTypes) {
		return hasMethod(name, null, parameterTypes, false);
	}

	/**
	 * Does the wrapped class have a public method with the specified name, return type, and parameters types.
	 * @param name of the public method to search for.
	 * @param returnType the method's return type.
	 * @param parameterTypes Types of the method's parameters.
	 * @return true if this object represents a class or interface that has a public method with the specified name, return type, and parameters types.
	 * @param strict by default (specify false), the returnType checked will consider assignability. For example,
	 *               if the returnType was Number.class any method with a returnType assignable to Number is acceptable.
	 *               specify to true and the method's return type must match exactly.
	 */
	public boolean hasMethod(String name, Class<?> returnType, Class<?>[] parameterTypes, boolean strict) {
		try {
			// Lookup failures from getMethod are reported as false rather than thrown.
			return getMethod(name, returnType, parameterTypes, strict) != null;
		} catch (ReflectionWrapperException e) {
			return false;
		}
	}

	/**
	 * Invokes the public method with the specified name on the target. 
	 * @param target The object the method will be called from
	 * @param name The public method to search for 
	 * @param args The array of parameters to pass when the method is invoked.
	 * @return the method's return value. 
	 */
	public Object invokeMethod(Object target, String name, Object[] args) {
		return invokeMethod(target, name, null, args, false);

	}

	/**
	 * Invokes the public method with the specified name on the target.
	 * @param target The object the method will be called from.
	 * @param name The public method to search for
	 * @param returnType The method return type to search for, can be null to ignore
	 * @param args The array of parameters to pass when the method is invoked.
	 * @param strict by default (specify false), the returnType checked will consider assignability. For example,
	 *               if the returnType was Number.class any method with a returnType assignable to Number is acceptable.
	 *               specify to true and the method's return type must match exactly.
	 * @return the method's return value.
	 */
	public Object invokeMethod(Object target, String name, Class<?> returnType, Object[] args, boolean strict) {
		Class<?>[] paramTypes = null;
		if (args != null) {
			paramTypes = new Class[args.length];
			// Null elements in args throw NullPointerException, and primitive parameters never
			// match boxed runtime classes in the exact lookup.
			for (int i = 0; i < args.length; i++) paramTypes[i] = args[i].getClass();
		}
		return invokeMethod(target, name, returnType, paramTypes, args, strict);
	}

	/**
	 * Invokes the public method with the specified name on the target.
	 * @param target The object the method will be called from.
	 * @param name The public method to search for
	 * @param returnType The method return type to search for, can be null to ignore
	 * @param paramTypes Types of the method's parameters
	 * @param args The array of parameters to pass when the method is invoked, or null for none.
	 * @param strict  by default (specify false), the returnType checked will consider assignability. For example,
	 *               if the returnType was Number.class any method with a returnType assignable to Number is acceptable.
	 *               specify to true and the method's return type must match exactly.
	 * @return the method's return value.
	 */
	public Object invokeMethod(Object target, String name, Class<?> returnType, Class<?>[] paramTypes, Object[] args, boolean strict) {
		Method m = getMethod(name, returnType, paramTypes, strict);
		if (m == null) {
			throw new ReflectionWrapperException("No such method exists");		} 
		try {
			if ( args == null) {
				// A null args calls the method with no arguments.
				return m.invoke(target);
			} else {
				return m.invoke(target, args);
			}
		} catch (InvocationTargetException ex) {
			// Exceptions thrown by the invoked method surface as ReflectionTargetWrapperException
			// with the original cause.
			throw new ReflectionTargetWrapperException(ex.getCause().getMessage(),ex.getCause());
		} catch (Exception ex) {
			throw new ReflectionWrapperException(ex.getMessage(), ex);
		}
	}
	
	// Check public method by name and parameter types. Side effects: will return method if an existing method has 
	// a different return type and the same name along with the same param types.
	//
	// When the exact lookup finds a method whose return type does not fit and strict is false, the public methods
	// are searched for one with the same name and parameter count, assignable parameter types and a fitting return type.
	// Because the lookup can succeed on a method that differs only by return type, the signature should be fully
	// defined for the desired return type.
	private Method getMethod(String name, Class<?> returnType, Class<?>[] parameterTypes, boolean strict) {
		try {
			// Class.getMethod throws NoSuchMethodException when there is no exact match, and that
			// is rethrown, so the assignable search below runs only after an exact match whose
			// return type did not fit.
			Method m = impl.getMethod(name, parameterTypes);
			// && binds tighter than ||: returns when returnType is null and either strict is false
			// or the method is static, or when the return type matches exactly.
			if (returnType == null && (!strict || (m.getModifiers() & Modifier.STATIC) != 0) || m.getReturnType() == returnType)
				return m;
		} catch (Exception ex) {
			throw new ReflectionWrapperException(ex.getMessage(), ex);
		}
		if (!strict) {
			Method[] methods = impl.getMethods();
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				if (!m.getName().equals(name)) continue;
				// parameterTypes must be non-null here; a null reaching this line throws
				// NullPointerException.
				if (m.getParameterTypes().length != parameterTypes.length) continue;
				// With a null returnType only static methods qualify in this fallback; otherwise
				// the return type must be assignable to returnType.
				if (returnType == null && (m.getModifiers() & Modifier.STATIC) != 0 || returnType != null && returnType.isAssignableFrom(m.getReturnType())) {
					boolean match = true;
					Class<?>[] mpTypes = m.getParameterTypes();
					for (int j = 0; j < mpTypes.length; j++) {
						// Each declared parameter must accept the requested type; the first such
						// method in getMethods order wins.
						if (!mpTypes[j].isAssignableFrom(parameterTypes[j])) match = false;
					}
					if (match) return m;
				}
			}
		}
		return null;
	}


	public static Class<?> getVoidType() {
		// Lets callers pass a void return type to hasMethod or invokeMethod with strict true.
		return void.class;
	}


}
