/*
 * Uses reflection to read the class's public static PROCESS string and find its public constructor
 * that takes a ServiceRequestDTO. create calls that constructor for each row.
 */
package org.obleria.pkidm.servicerequest;

import java.lang.reflect.Constructor;

import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * Makes service requests of one class, keyed by the class's public static PROCESS.
 */
public class ServiceRequestFactoryBase {
	private final String process;
	private final Constructor<? extends ServiceRequest> constructor;

	public ServiceRequestFactoryBase(Class<? extends ServiceRequest> cls) {
		try {
			// getField finds only public fields. A missing field or constructor is reported as
			// IllegalArgumentException naming the class.
			process = (String) cls.getField("PROCESS").get(null);
			constructor = cls.getConstructor(ServiceRequestDTO.class);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a service request class: " + cls.getName(), e);
		}
	}

	public String getProcess() {
		return process;
	}

	public ServiceRequest create(ServiceRequestDTO dto) {
		try {
			// An exception thrown inside the constructor arrives wrapped as
			// InvocationTargetException and is rethrown with the process name.
			return constructor.newInstance(dto);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Could not create service request for process " + process, e);
		}
	}
}
