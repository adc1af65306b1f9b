/*
 * A static initializer makes the choice once, when this class is initialized, and passes the
 * chosen class to ClassBackend.initializeClassForGuest; nothing else is exposed.
 */
package valvirel.handle.lang;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.ProGuardNames;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;

/**
 * Picks the Character handle matching the running JRE and initializes it
 * for the guest.
 */
@Inaccessible
public final class CharacterHooks
{
	static
	{
		if(BootInfo.getJRE().isJava4())
		{
			ClassBackend.initializeClassForGuest(
					new ObjectAccess(
							ProGuardNames.valvirel_handle_lang_CharacterHandleJava4.replace('.', '/')
									).getType()
							);
		}
		else
		{
			// The Java 7+ handle is used only when both CharacterData and its of(int) method are
			// available; otherwise the Java 5+ handle is used.
			if(	new ObjectAccess("java/lang/CharacterData").isSupported()
				&&
				new MethodAccess("java/lang/CharacterData.of(I)Ljava/lang/CharacterData;").isSupported()
			  )
			{
				ClassBackend.initializeClassForGuest(
						new ObjectAccess(
								ProGuardNames.valvirel_handle_lang_CharacterHandleJava7Plus.replace('.', '/')
										).getType()
								);
			}
			else
			{
				ClassBackend.initializeClassForGuest(
						new ObjectAccess(
								ProGuardNames.valvirel_handle_lang_CharacterHandleJava5Plus.replace('.', '/')
										).getType()
								);
			}
		}
	}
}
