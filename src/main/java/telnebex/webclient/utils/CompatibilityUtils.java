/*
 * Probes at run time, through reflection, which optional API classes and methods are on the
 * classpath, so that callers can branch on what the loaded API offers. The class checks use
 * Class.forName and answer false on ClassNotFoundException, and the method checks match a public
 * method name in any overload. Nothing is cached, so each call repeats the lookup.
 */
package telnebex.webclient.utils;

import java.lang.reflect.Method;

import telnebex.api.faster.Study;
import telnebex.api.faster.Study5;

public class CompatibilityUtils
{

  public static boolean hasStudy5()
  {
    try
    {
      if (Class.forName("telnebex.api.faster.Study5") == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  public static boolean hasStudy4()
  {
    try
    {
      if (Class.forName("telnebex.api.faster.Study4") == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  public static boolean hasStudy3()
  {
    try
    {
      if (Class.forName("telnebex.api.faster.Study3") == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  public static boolean hasVariable3()
  {
    try
    {
      if (Class.forName("telnebex.api.faster.Variable3") == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  public static boolean hasEGMSResource2()
  {
    try
    {
      if (Class.forName("telnebex.api.common.EGMSResource2") == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  /**
   * This probe looks for EGMSResource2Ex, not EGMSResource2.
   */
  public static boolean hasEGMSResourceEx()
  {
    try
    {
      if (Class.forName("telnebex.api.common.EGMSResource2Ex") == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  /**
   * getMethods includes inherited public methods, so a match may come from a superclass, and only
   * the name is compared.
   */
  public static boolean hasAcceptLanguage()
  {
    try
    {
      Method[] methods = Class.forName("telnebex.api.Protocol").getMethods();
      for (Method method : methods)
    {
      if (method.getName().equals("setSessionAcceptedLanguage"))
        {
          return true;
        }
    }
      return false;
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  /**
   * If MIMEObject cannot be loaded, the answer is false rather than an error.
   */
  public static boolean hasMIMEInputSource()
  {
    Method[] methods = new Method[0];
    try
    {
      methods = Class.forName("telnebex.api.MIMEObject").getMethods();
      for (Method method : methods)
    {
      if (method.getName().equals("getInputSource"))
        {
          return true;
        }
    }
      return false;
    }
    catch (ClassNotFoundException ne)
    {
      return false;
    }
  }

  /**
   * The class check runs first, so the instanceof test is reached only when Study5 loads; a null
   * study gives false.
   */
  public static boolean isStudy5(Study study)
  {
    return hasStudy5() && study instanceof Study5;
  }


}
