/*
 * A licensing-specific ToolsException carrying a message and, optionally, the underlying cause.
 */
package com.sap.rnz.licensing;

import com.sap.rnz.exception.ToolsException;

public class LicensingException extends ToolsException
{
   public LicensingException(String message)
   {
      super(message);
   }

   public LicensingException(String message, Exception ex)
   {
      super(message, ex);
   }
}
