/*
 * Runs hand-driven checks of the TumarCSP signing library against a server whose host and ports
 * come from the system properties ecp.host, ecp.ldapPort and ecp.httpPort. The checks cover
 * time-stamp requests and their checks, OCSP requests and status parsing, certificate fetch with
 * validity and CRL revocation checks, and verification of one fixed signature against two texts.
 * Each test method creates its own TumarCSP (init first, destroy last) or NetworkSender. The
 * methods share only the static certificate strings and request-type fields. main runs testTsp1
 * and then the verification step. loadCRLs builds on getCRLs, which pulls HTTP URLs out of a
 * certificate extension, and testCert uses loadCRLs. Results go to standard output and to the
 * files tsp.cer and tspnew.cer in the working directory.
 */
package kz.welvania.ecp;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import kz.prilano.TumarCSP;
import kz.prilano.asn1.ocsp.OCSPRequest;
import kz.prilano.functions.VerifyFunctions;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.X509CRLParser;
import kz.prilano.network.request.LDAPRequest;
import kz.prilano.network.request.NetworkData;
import kz.prilano.network.request.NetworkRequest;
import kz.prilano.network.sender.NetworkSender;
import kz.prilano.tsp.TimeStampRequest;
import kz.prilano.tsp.TimeStampResponse;
import kz.prilano.util.StreamParsingException;
import kz.prilano.util.encoders.Base64;

/**
 * Holds only static members, so no state lives between calls except the public fields.
 */
public class Test {

    /**
     * Request-type identifiers passed as the second argument of NetworkSender.createLDAPRequest:
     * testTsp2 sends with TSP_REQUEST and testOcsp2 with OCSP_REQUEST, both to the same kind of
     * LDAP URL. The fields are not final, so any code can reassign them before a send.
     */
    public static String TSP_REQUEST = "1.3.6.1.4.1.6801.11.1.2";
    public static String OCSP_REQUEST = "1.3.6.1.4.1.6801.11.1.1";

    /**
     * Base64 DER certificates. tspCert is saved to tsp.cer and passed to checkTSPResponce, and
     * rootCert is passed to verifyCertificate.
     */
    public static String tspCert = "MIIDYDCCAumgAwIBAgIgy29kYf633Jcq2m/HxqpI/HSQIyhkEEwEV/dqrJ/OIBEwDgYKKwYBBAG1EQECAgUAMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMB4XDTExMTEzMDA1MjMyN1oXDTEyMTEzMDA1MjMyN1owMTELMAkGA1UEBhMCS1oxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQwwCgYDVQQDEwNUU1AwYzAOBgorBgEEAbURAQUIBQADUQAGAgAAOqoAAABFQzEAAgAAsiH2752GtaGaMWnJlTl/FU5Dva6HTwPWZ5D95akGYENubQBWAgQEquG2DlwoPlwL0eW+MOLBsAUsY9ZhJyMwPqOCAXswggF3MAwGA1UdEwQFMAMCAQAwCwYDVR0PBAQDAgbAMCAGA1UdHwQZMBcwFaAToBGGDzE5Mi4xNjguMTczLjEwMDAWBgNVHSUBAf8EDDAKBggrBgEFBQcDCDApBgNVHQ4EIgQgy29kYf633Jcq2m/HxqpI/HSQIyhkEEwEV/dqrJ/OIBEwgc4GA1UdIwSBxjCBw4AgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7mhfaR7MHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktagiApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuTAkBgooAAyCbbJigkMgBBYMFNCV0KHQrdCU0J4g0JPQniDQoNCaMA4GCisGAQQBtREBAgIFAANhAJuT6kCIM0wvnYHJdri08vMc2lHw+wPnZfgMpGFM2kcWzTmuNE7FJptzX0MMWSUH63g0vOchPxySUbZ424hjYsh6PHIIzzRAK9/PFzh05MvxA4iQrEAIivUJ2zeWrkYTnA==";
    public static String rootCert = "MIIDlDCCAx2gAwIBAgIgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kwDgYKKwYBBAG1EQECAgUAMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMCIYDzIwMDUxMTMwMTMwNjQ2WhgPMjAxNTExMzAyMzU5NTlaMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMIGDMA4GCisGAQQBtREBAgIFAANxAAYCAAA8qgAAAEVDMQADAACosBfa3cEWV9CGcUp1DdKb92RtR26ZXRrgJGqkK1/7pl3cajveiO1BFXqPpIhO7EjOnsRRJ68fVbIyFKOZc89QNBNwxuvau0jbSM2oiILNSaDadG32F9BqHRUq5I7GjKGjggFCMIIBPjBVBgNVHSMETjBMgCApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuaEGhwSsEAb6giApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuTApBgNVHQ4EIgQgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kwCwYDVR0PBAQDAgAGMB4GA1UdEgQXMBWgEwYJKwYBBAG1EQIKoAYEBAAAAAAwDwYDVR0TBAgwBgEBAQIBAzB8BgNVHSAEdTBzMHEGCisGAQQBtRELARQwYzAYBggrBgEFBQcCARYMd3d3LmdhbW1hLmt6MEcGCCsGAQUFBwICMDswFxYQw+Ds7OAg0uX17e7r7uPo6DADAgEBGiDQ5ePr4Ozl7fIg0+Tu8fLu4uXw//755ePuINbl7fLw4DAOBgorBgEEAbURAQICBQADYQCAu/uWZffbL4nHSum8H0dz2wH4YroawrEEfGrnsyjtCxk48v6+urx3FUG5CxGv1SIIvsTm65ofcz5wUczrdZxNmzxRRqT3TFJBcZ+TzIMmYJj4H0l5pvWEDq/3VZXRxxM=";
    public static String testCert = "MIIDYjCCAuugAwIBAgIg8Z5pdvFaJ+CPCaguNDK/hd1lDGvh0+hxvqwfihUhhqQwDgYKKwYBBAG1EQECAgUAMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMB4XDTEyMDMxNDA3MDIzNVoXDTEzMDMxNTA3MDIzNVowezELMAkGA1UEBhMCS1oxFTATBgNVBAgMDNCQ0YHRgtCw0L3QsDEPMA0GA1UECgwG0J3QmNCiMUQwQgYDVQQDDDvQodC40YDQsNC20LXQstCwINCU0LjQsNC90LAg0JTQuNGF0LDQvdCx0LDQtdCy0L3QsCDQmNCf0JPQnjBjMA4GCisGAQQBtREBBQgFAANRAAYCAAA6qgAAAEVDMQACAABsrFfcwLWQEH7l1YThmcR1j4aP5sX7pPU5vyPRWvwIlzaJg2xmvKtvkueJ0x58Ur/jO18UXy7VId+r1SupTkGBo4IBMzCCAS8wCwYDVR0PBAQDAgbAMCkGA1UdDgQiBCDxnml28Von4I8JqC40Mr+F3WUMa+HT6HG+rB+KFSGGpDCBzgYDVR0jBIHGMIHDgCApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuaF9pHsweTEiMCAGCSqGSIb3DQEJARYTYWlzc3VwcG9ydEBnYW1tYS5rejEwMC4GA1UEAwwn0KPQtNC+0YHRgtC+0LLQtdGA0Y/RjtGJ0LjQuSDQptC10L3RgtGAMRQwEgYDVQQKDAvQo9CmINCQ0JjQoTELMAkGA1UEBhMCS1qCICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5MCQGCigADIJtsmKCQyAEFgwU0JXQodCt0JTQniDQk9CeINCg0JowDgYKKwYBBAG1EQECAgUAA2EAedgbKGrT2W9ur/2z2WgSoz6v5OY1PWBlI/0sTMBw9VuTYR7rpSa8TykBpqmcE3cnkWqdFUSC7D9xEtjkWS5c1XORALQzcB90BY/7DMVFbOz9Z/RUISLh19gYV2NOSKex";

    /**
     * Runs four stages in a fixed order. It writes the stored time-stamp certificate to disk and
     * parses it, then searches LDAP for TSP certificates, then does a full time-stamp round trip
     * with checks, and last parses a fixed OCSP response. A failure inside the LDAP stage is
     * caught locally, so the time-stamp stage still runs. Any other exception jumps to the outer
     * catch and skips everything after it, including tcp.destroy.
     */
    private static void testTsp1() {
        try {
            // tcp must be initialised before any create, send or check call. The same instance
            // serves every later stage of this method.
            TumarCSP tcp = new TumarCSP();
            tcp.init();

            // The factory is requested by provider name, so that provider must already be
            // registered, or getInstance throws NoSuchProviderException before anything is
            // written.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);

            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(tspCert.getBytes()));
            //save inputStream to file
            FileOutputStream outFile = new FileOutputStream("tsp.cer");
            // Copies the decoded bytes to tsp.cer in 1024-byte chunks. For 1500 decoded bytes the
            // reads return 1024, then 476, then -1, which ends the loop.
            int length = 0;
            byte[] bytes = new byte[1024];
            while ((length = bIn.read(bytes, 0, bytes.length)) > -1){
                outFile.write(bytes, 0, length);
            }
            outFile.close();
            // Closing a ByteArrayInputStream has no effect, so the later reset still works. With
            // no mark set, reset returns to offset 0, and the same bytes can be parsed again.
            bIn.close();

            // rewind the stream, it was fully consumed while saving the file
            bIn.reset();
            // Parsing happens after the file copy and needs the rewound stream. Without the reset,
            // the stream would be at its end and generateCertificate would fail.
            X509Certificate tspCertX509 = (X509Certificate) factory.generateCertificate(bIn);

            LdapContext ctx = null;
            try {
                // The LDAP URL is built from ecp.host and ecp.ldapPort, with built-in defaults
                // when those properties are not set. The same pattern reappears for the time-stamp
                // send further down.
                String PROVIDER_URL = "ldap://" + System.getProperty("ecp.host", "203.0.113.37") + ":" + System.getProperty("ecp.ldapPort", "62222");
                String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
                String PRINCIPAL = "";  //some ldap server may require it, some-not
                String CREDENTIALS ="";  //the password for the PRINCIPAL
                String BINARY_ATTR ="userCertificate";

                String DN = "";
                String filter = "";  //The filter you are using to search the data

                //auxiliary variables
                Hashtable env;

                // The numbered prints trace progress. The last number printed shows which setup
                // step was reached before an exception moved control to the catch below.
                System.out.println(1);
                //set the environment variables for the LDAP context
                env = new Hashtable();
                env.put( Context.INITIAL_CONTEXT_FACTORY, INITCTX);
                env.put( Context.PROVIDER_URL, PROVIDER_URL);
                env.put( Context.SECURITY_PRINCIPAL, PRINCIPAL);
                env.put( Context.SECURITY_CREDENTIALS, CREDENTIALS);
                // Marks userCertificate as a binary attribute, so JNDI returns its values as byte
                // arrays. The cast to byte[] in the loop below depends on that.
                env.put( "java.naming.ldap.attributes.binary", BINARY_ATTR);

                //instantiate a new LdapContext
                ctx = new InitialLdapContext(env,null);
                System.out.println(2);
                SearchControls searchControls = new SearchControls();
                System.out.println(3);
                // Subtree scope searches every entry under the base, not only its direct children.
                searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                System.out.println(4);
                // Base and filter are set here, just before the search, so the initial empty
                // values are never used in a search.
                filter = "CN=TSP";
                DN = "C=KZ";
                //Search the LDAP tree given the search filter and the search controls
                NamingEnumeration results = ctx.search( DN, filter, searchControls);
                System.out.println(5);
                System.out.println(6);

            // hasMore can itself throw a NamingException, for example on a referral. That
            // exception lands in the outer catch and ends the whole search stage.
            while (results.hasMore())
                {
                    //iterate the results of the search
                    SearchResult si = (SearchResult)results.next();

                    //get the search result attributes
                    Attributes attributes = si.getAttributes();

                    //get all the attributes
                    for(NamingEnumeration ae = attributes.getAll();ae.hasMoreElements();)
                    {
                        //get each individual attribute
                        Attribute attr = (Attribute)ae.nextElement();

                        String attrId = attr.getID();

                        // This try wraps one attribute at a time. A value that fails to parse
                        // aborts only the remaining values of that attribute; other attributes and
                        // results are still visited.
                        try{
                            if(attrId.equals( BINARY_ATTR))
                            {

                                // A multi-valued attribute can hold several certificates, so every
                                // value index from 0 to size()-1 is read.
                                for(int j = 0;j < attr.size();j++)
                                {
                                    byte[] pureCert = (byte[])attr.get(j);
                                    ByteArrayInputStream bIn1 = new ByteArrayInputStream(pureCert);
                                    //parse the certificates stored in the attribute
                                    CertificateFactory cFactory =
                                            CertificateFactory.getInstance("X.509");

                                    // generateCertificates can return more than one certificate
                                    // from a single value. Each one is printed, and each one is
                                    // tested against the organization match.
                                    Collection certs = cFactory.generateCertificates(bIn1);
                                    X509Certificate cert;
                                    for(Iterator iter = certs.iterator();iter.hasNext();)
                                    {
                                        cert = (X509Certificate)iter.next();
                                        Principal cp = cert.getSubjectDN();
                                        // The subject DN is matched by substring against a fixed
                                        // organization fragment. Every match rewrites tspnew.cer
                                        // with the certificate's DER encoding, so when several
                                        // certificates match, the last one visited is the one left
                                        // in the file.
                                        if (cp.getName().contains("O=УЦ АИС")) {
                                            FileOutputStream outFile1 = new FileOutputStream("tspnew.cer");
                                            outFile1.write(cert.getEncoded());
                                            outFile1.close();
                                        }
                                        System.out.println("SubjectDN: " + cp.getName() + "\n\n");
                                    }

                                }

                            }
                        } catch(Exception ex){
                            System.out.println("-------------------------------------------");
                            ex.printStackTrace();
                            System.out.println("-------------------------------------------");
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Catches failures from context creation, search or iteration. It prints them and
                // lets the method go on to the time-stamp stage without the LDAP results.
                System.out.println("Exception: " + ex + "\n " + "Possible, there were enter not correct data");
            }
            finally {
                //close the LDAP context
                try {
                    // Runs whether or not the search succeeded. ctx stays null if
                    // InitialLdapContext threw, hence the null check.
                    if (ctx != null) ctx.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String msg = "text to sign + 701";
            // The message is turned into bytes with UTF-8 before the request is built. The result
            // is Base64 text, as the Base64.decode call further down relies on.
            String tspReq2 = tcp.createTspRequest(msg, "UTF-8");
            System.out.println("tspReq2 = " + tspReq2);

            // The response is requested from the LDAP URL ending in a slash. The Base64 text
            // returned here is what every later TSP check reads.
            String tspResp = tcp.sendTspRequest(tspReq2, "ldap://" + System.getProperty("ecp.host", "203.0.113.37") + ":" + System.getProperty("ecp.ldapPort", "62222") + "/");
            System.out.println("tspResp = " + tspResp);

            System.out.println("tspCert = " + tspCertX509);

            // Rebuilds the request object from its Base64 text. A malformed request throws here
            // and skips all remaining checks in this method.
            TimeStampRequest tspRequest = new TimeStampRequest(Base64.decode(tspReq2.getBytes()));

            // Checked against the same message and charset that built the request at the start of
            // this stage.
            boolean isDataCorrect = tcp.checkTSPData(tspResp, msg, "UTF-8");
            System.out.println("checkTSPData = " + isDataCorrect);

            // Takes the Base64 text of the stored certificate, not the X509Certificate parsed from
            // it above.
            boolean isRecivedCert = tcp.checkTSPResponce(tspResp, tspCert);
            System.out.println("checkTSPResponce = " + isRecivedCert);

            String tspTime = tcp.getTSPTime(tspResp);

            System.out.println("getTSPTime = " + tspTime);

            // The pattern matches the layout of Date.toString output, such as "Mon Jan 05 10:20:30
            // GMT" followed by the year. The US English locale makes day and month names parse
            // regardless of the default locale. A mismatch throws ParseException into the outer
            // catch.
            Date dateResult = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", new Locale("en", "US")).parse(tspTime);
            System.out.println("getTSPTime = " + dateResult);

            // Formats the parsed instant as day.month.year hours:minutes:seconds, in the default
            // time zone.
            String textDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(dateResult);
            System.out.println("getTSPTime = " + textDate);

        String ocspS1 = "MIIFQgoBAKCCBTswggU3BgkrBgEFBQcwAQEEggUoMIIFJDCCAVSgAwIBAKE0MDIxCzAJBgNVBAYTAktaMRQwEgYDVQQKDAvQo9CmINCQ0JjQoTENMAsGA1UEAxMET0NTUBgPMjAxMjA5MTgxMTE1MzNaMIHsMIHpMIG8MA4GCisGAQQBtREBAQEFAARmQz1LWixPPdPWIMDI0SxDTj3T5O7x8u7i5fD//vno6SDW5e3y8CwxLjIuODQwLjExMzU0OS4xLjkuMT0jMTYxMzYxNjk3MzczNzU3MDcwNmY3Mjc0NDA2NzYxNmQ2ZDYxMmU2YjdhBCApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuQIg8Z5pdvFaJ+CPCaguNDK/hd1lDGvh0+hxvqwfihUhhqSAABgPMjAxMjA5MTgxMTE1MzNaoBEYDzIwMTIwOTIzMTExNTMzWqECMAChFzAVMBMGCSsGAQUFBzABAgQGATnY9F2RMA4GCisGAQQBtREBAgIFAANBAC8NK/0xzdVm91ZRK7LgqQPGB+hrAAeGJ2RBpZvX31hfjmBijsT5CLkiGOj1PjiX7h3xc6BtQ0xmRIKGqW6MKuWgggN1MIIDcTCCA20wggL2oAMCAQICILMecWDCVC61YBTWvXcDQPUap36eGIyaowTU316hIk6BMA4GCisGAQQBtREBAgIFADB5MSIwIAYJKoZIhvcNAQkBFhNhaXNzdXBwb3J0QGdhbW1hLmt6MTAwLgYDVQQDDCfQo9C00L7RgdGC0L7QstC10YDRj9GO0YnQuNC5INCm0LXQvdGC0YAxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQswCQYDVQQGEwJLWjAeFw0xMTExMzAwMzE5MDZaFw0xMjExMzAwMzE5MDZaMDIxCzAJBgNVBAYTAktaMRQwEgYDVQQKDAvQo9CmINCQ0JjQoTENMAsGA1UEAxMET0NTUDBjMA4GCisGAQQBtREBBQgFAANRAAYCAAA6qgAAAEVDMQACAAAZkXJNXPUa+UEkLd2djcel5rFaDWbRWdrn9j+lMzmlAJgX6LknEysFrwAv/IY5BJfCauk/I7LBwbUhLSyzmyu7o4IBhzCCAYMwDAYDVR0TBAUwAwIBADALBgNVHQ8EBAMCBsAwIAYDVR0fBBkwFzAVoBOgEYYPMTkyLjE2OC4xNzMuMTAwMBMGA1UdJQQMMAoGCCsGAQUFBwMJMA0GCSsGAQUFBzABBQQAMCkGA1UdDgQiBCCzHnFgwlQutWAU1r13A0D1Gqd+nhiMmqME1N9eoSJOgTCBzgYDVR0jBIHGMIHDgCApEzcgKHx/7vDjymZQCMNrAgwGfYcTfAUBqGXXQPaDuaF9pHsweTEiMCAGCSqGSIb3DQEJARYTYWlzc3VwcG9ydEBnYW1tYS5rejEwMC4GA1UEAwwn0KPQtNC+0YHRgtC+0LLQtdGA0Y/RjtGJ0LjQuSDQptC10L3RgtGAMRQwEgYDVQQKDAvQo9CmINCQ0JjQoTELMAkGA1UEBhMCS1qCICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5MCQGCigADIJtsmKCQyAEFgwU0JXQodCt0JTQniDQk9CeINCg0JowDgYKKwYBBAG1EQECAgUAA2EADpWeZCi392MY7tzJ5pa/pExJuvimgIpAGT5LaWjPtfq/X82yXku4Y4NnAkLqLfx1ZwtZHIJRXrZxOkFoU2gL6wKJ+IRbVgkcTxsyGFhPFM8nmRWmd8R3Y33YQqc5OiXD";
        // Reads the status from a fixed Base64 OCSP response instead of one fetched in this run.
        // The printed number is whatever getOCSPStatus returns.
        Integer ocsp2 = tcp.getOCSPStatus(ocspS1);
        System.out.println("OCSP status: " + ocsp2);
        tcp.destroy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends two fixed time-stamp requests straight through NetworkSender, without TumarCSP, and
     * prints each raw response as Base64. Only the second response is parsed into a
     * TimeStampResponse.
     */
    private static void testTsp2() {
        try {
            String tspReq = "MDoCAQEwMjAOBgorBgEEAbURAQIBBQAEIO4qrIlHn3U4ZU48WX+XcdlfEA4GOU+bhsyyXizHAUocAgFk";
            String tspReq2 = "MD0CAQEwMjAOBgorBgEEAbURAQIBBQAEIO4qrIlHn3U4ZU48WX+XcdlfEA4GOU+bhsyyXizHAUocAgFkAQH/";

            // The URL comes from the same system properties as elsewhere, with its own default
            // host.
            String ldapUrl = "ldap://" + System.getProperty("ecp.host", "192.168.173.100") + ":" + System.getProperty("ecp.ldapPort", "62222") + "/";

            NetworkSender ns = new NetworkSender();
            // The payload is the bytes of the Base64 text itself, not the decoded DER. testOcsp2
            // instead decodes its requests before sending. AUTH_NONE and the two empty strings
            // send the request without credentials.
            LDAPRequest nd = ns.createLDAPRequest(tspReq.getBytes(), TSP_REQUEST, NetworkRequest.AUTH_NONE, ldapUrl, "", "");
            NetworkData nd2 = ns.sendLDAPRequest(nd);
            byte[] data = nd2.getData();

            // The response bytes are re-encoded to Base64 only for printing.
            String resp1 = new String(Base64.encode(data));
            System.out.println("resp1 = " + resp1);

            LDAPRequest nd_2 = ns.createLDAPRequest(tspReq2.getBytes(), TSP_REQUEST, NetworkRequest.AUTH_NONE, ldapUrl, "", "");
            NetworkData nd2_2 = ns.sendLDAPRequest(nd_2);
            byte[] data2 = nd2_2.getData();

            String resp2 = new String(Base64.encode(data2));
            System.out.println("resp2 = " + resp2);

            // Parsing and token extraction work only as a check. A malformed response throws and
            // goes to the catch, which prints the stack trace.
            TimeStampResponse tspResponce = new TimeStampResponse(data2);
            tspResponce.getTimeStampToken();

        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Fetches a certificate by login and policy, verifies it against rootCert, and builds OCSP
     * requests under several charsets. It then sends one request and parses a fixed response. The
     * finally block calls destroy even if init or any later step threw.
     */
    private static void testOcsp1() {
        TumarCSP tc = new TumarCSP();
        try {
            tc.init();
            String login = "ESEDO004";
            String password = "";
            String idCard = "";
            boolean signCert = true;
            String certPolicy = "1.3.6.1.4.1.6801.1.5.8";

            // The arguments are a login, an empty password and card id, a sign-certificate flag
            // and a policy identifier. The returned certificate is Base64 text, as the later
            // decode in testCert shows.
            String cert = tc.getCertificate(login, password, idCard, signCert, certPolicy);
            System.out.println("cert = " + cert);

            // Checks the fetched certificate against the stored rootCert. The result is only
            // printed and does not stop the OCSP steps.
            boolean verifyCert = tc.verifyCertificate(cert, rootCert);
            System.out.println("verifyCertificate = " + verifyCert);

            // The same certificate goes into five requests that differ only in the second argument
            // (a fixed text or empty) and the charset name (UTF-8, Cp1251 or ASCII). The five
            // printed requests can then be compared.
            String ocspReq1 = tc.createOcspRequest(cert, "ИПГО", "UTF-8");
            System.out.println("ocspReq = " + ocspReq1);

            String ocspReq2 = tc.createOcspRequest(cert, "ИПГО","Cp1251");
            System.out.println("ocspReq = " + ocspReq2);

            String ocspReq3 = tc.createOcspRequest(cert, "","UTF-8");
            System.out.println("ocspReq = " + ocspReq3);

            String ocspReq4 = tc.createOcspRequest(cert, "","Cp1251");
            System.out.println("ocspReq = " + ocspReq4);

            String ocspReq5 = tc.createOcspRequest(cert, "","ASCII");
            System.out.println("ocspReq = " + ocspReq5);

            // Decoding ocspReq5 into OCSPRequest confirms that it parses. A failure throws before
            // the send below.
            OCSPRequest req = new OCSPRequest(Base64.decode(ocspReq5.getBytes()));

            String url = "ldap://" + System.getProperty("ecp.host", "192.168.173.100") + ":" + System.getProperty("ecp.ldapPort", "62222") + "/";
            // Only ocspReq5 is sent. ocspReq1 to ocspReq4 are just printed.
            String ocspResp = tc.sendOcspRequest(ocspReq5, url);
            System.out.println("ocspResp = " + ocspResp);

            String ocspS1 = "MIIFXAoBAKCCBVUwggVRBgkrBgEFBQcwAQEEggVCMIIFPjCCAW6gAwIBAKE0MDIxCzAJBgNVBAYTAktaMRQwEgYDVQQKDAvQo9CmINCQ0JjQoTENMAsGA1UEAxMET0NTUBgPMjAxMjA5MDExNzEwMzJaMIIBBTCCAQEwgdQwDgYKKwYBBAG1EQEBAQUABH5DPUtaLE890KPQpiDQkNCY0KEsQ0490KPQtNC+0YHRgtC+0LLQtdGA0Y/RjtGJ0LjQuSDQptC10L3RgtGALDEuMi44NDAuMTEzNTQ5LjEuOS4xPSMxNjEzNjE2OTczNzM3NTcwNzA2ZjcyNzQ0MDY3NjE2ZDZkNjEyZTZiN2EEICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5AiDxnml28Von4I8JqC40Mr+F3WUMa+HT6HG+rB+KFSGGpIIAGA8yMDEyMDkwMTE3MTAzMlqgERgPMjAxMjA5MDYxNzEwMzJaoQIwAKEXMBUwEwYJKwYBBQUHMAECBAYBOYLR5KwwDgYKKwYBBAG1EQECAgUAA0EAtOLEk+tGGFlQZxYbIPam2CUALPV4dIua6k/QS1hhX460Pfz+alWc5yOKNJYZ3I7XgOQObUyB6BQPGgzLt+U7BqCCA3UwggNxMIIDbTCCAvagAwIBAgIgsx5xYMJULrVgFNa9dwNA9Rqnfp4YjJqjBNTfXqEiToEwDgYKKwYBBAG1EQECAgUAMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaMB4XDTExMTEzMDAzMTkwNloXDTEyMTEzMDAzMTkwNlowMjELMAkGA1UEBhMCS1oxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQ0wCwYDVQQDEwRPQ1NQMGMwDgYKKwYBBAG1EQEFCAUAA1EABgIAADqqAAAARUMxAAIAABmRck1c9Rr5QSQt3Z2Nx6XmsVoNZtFZ2uf2P6UzOaUAmBfouScTKwWvAC/8hjkEl8Jq6T8jssHBtSEtLLObK7ujggGHMIIBgzAMBgNVHRMEBTADAgEAMAsGA1UdDwQEAwIGwDAgBgNVHR8EGTAXMBWgE6ARhg8xOTIuMTY4LjE3My4xMDAwEwYDVR0lBAwwCgYIKwYBBQUHAwkwDQYJKwYBBQUHMAEFBAAwKQYDVR0OBCIEILMecWDCVC61YBTWvXcDQPUap36eGIyaowTU316hIk6BMIHOBgNVHSMEgcYwgcOAICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5oX2kezB5MSIwIAYJKoZIhvcNAQkBFhNhaXNzdXBwb3J0QGdhbW1hLmt6MTAwLgYDVQQDDCfQo9C00L7RgdGC0L7QstC10YDRj9GO0YnQuNC5INCm0LXQvdGC0YAxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQswCQYDVQQGEwJLWoIgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kwJAYKKAAMgm2yYoJDIAQWDBTQldCh0K3QlNCeINCT0J4g0KDQmjAOBgorBgEEAbURAQICBQADYQAOlZ5kKLf3Yxju3Mnmlr+kTEm6+KaAikAZPktpaM+1+r9fzbJeS7hjg2cCQuot/HVnC1kcglFetnE6QWhTaAvrAon4hFtWCRxPGzIYWE8UzyeZFaZ3xHdjfdhCpzk6JcM=";
            // The status comes from the fixed ocspS1 response, not from ocspResp just received.
            int status = tc.getOCSPStatus(ocspS1);
            System.out.println("status = " + status);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tc.destroy();
        }
    }

    /**
     * Sends some of five fixed Base64 OCSP requests. t picks which one: 1 to 5 send that single
     * request, 0 sends all five in order, and any other value sends nothing. For example, t = 3
     * sends only ocspReq3, and t = 0 sends ocspReq1 through ocspReq5.
     */
    private static void testOcsp2(int t) {
        String ocspReq1 = "MIIBBjCCAQKhCoYI0JjQn9CT0J4wgdowgdcwgdQwDgYKKwYBBAG1EQEBAQUABH5DPUtaLE890KPQpiDQkNCY0KEsQ0490KPQtNC+0YHRgtC+0LLQtdGA0Y/RjtGJ0LjQuSDQptC10L3RgtGALDEuMi44NDAuMTEzNTQ5LjEuOS4xPSMxNjEzNjE2OTczNzM3NTcwNzA2ZjcyNzQ0MDY3NjE2ZDZkNjEyZTZiN2EEICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5AiDxnml28Von4I8JqC40Mr+F3WUMa+HT6HG+rB+KFSGGpKIXMBUwEwYJKwYBBQUHMAECBAYBOdj0XY4=";
        String ocspReq2 = "MIHpMIHmoQaGBMjPw84wgcIwgb8wgbwwDgYKKwYBBAG1EQEBAQUABGZDPUtaLE8909YgwMjRLENOPdPk7vHy7uLl8P/++ejpINbl7fLwLDEuMi44NDAuMTEzNTQ5LjEuOS4xPSMxNjEzNjE2OTczNzM3NTcwNzA2ZjcyNzQ0MDY3NjE2ZDZkNjEyZTZiN2EEICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5AiDxnml28Von4I8JqC40Mr+F3WUMa+HT6HG+rB+KFSGGpKIXMBUwEwYJKwYBBQUHMAECBAYBOdj0XZE=";
        String ocspReq3 = "MIH9MIH6oQKGADCB2jCB1zCB1DAOBgorBgEEAbURAQEBBQAEfkM9S1osTz3Qo9CmINCQ0JjQoSxDTj3Qo9C00L7RgdGC0L7QstC10YDRj9GO0YnQuNC5INCm0LXQvdGC0YAsMS4yLjg0MC4xMTM1NDkuMS45LjE9IzE2MTM2MTY5NzM3Mzc1NzA3MDZmNzI3NDQwNjc2MTZkNmQ2MTJlNmI3YQQgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kCIPGeaXbxWifgjwmoLjQyv4XdZQxr4dPocb6sH4oVIYakohcwFTATBgkrBgEFBQcwAQIEBgE52PRdkg==";
        String ocspReq4 = "MIHlMIHioQKGADCBwjCBvzCBvDAOBgorBgEEAbURAQEBBQAEZkM9S1osTz3T1iDAyNEsQ0490+Tu8fLu4uXw//756Okg1uXt8vAsMS4yLjg0MC4xMTM1NDkuMS45LjE9IzE2MTM2MTY5NzM3Mzc1NzA3MDZmNzI3NDQwNjc2MTZkNmQ2MTJlNmI3YQQgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kCIPGeaXbxWifgjwmoLjQyv4XdZQxr4dPocb6sH4oVIYakohcwFTATBgkrBgEFBQcwAQIEBgE52PRdkg==";
        String ocspReq5 = "MIHlMIHioQKGADCBwjCBvzCBvDAOBgorBgEEAbURAQEBBQAEZkM9S1osTz0/PyA/Pz8sQ049Pz8/Pz8/Pz8/Pz8/Pz8gPz8/Pz8sMS4yLjg0MC4xMTM1NDkuMS45LjE9IzE2MTM2MTY5NzM3Mzc1NzA3MDZmNzI3NDQwNjc2MTZkNmQ2MTJlNmI3YQQgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kCIPGeaXbxWifgjwmoLjQyv4XdZQxr4dPocb6sH4oVIYakohcwFTATBgkrBgEFBQcwAQIEBgE52PRdlA==";

        String url = "ldap://" + System.getProperty("ecp.host", "192.168.173.100") + ":" + System.getProperty("ecp.ldapPort", "62222") + "/";

        LDAPRequest nd;
        NetworkData nd2;
        try {
            // One sender serves every request. nd and nd2 are reused across the blocks, so each
            // block overwrites the previous values.
            NetworkSender ns = new NetworkSender();
            if (t == 1 || t == 0) {
                // Each request is decoded from Base64 to DER before sending and is tagged with
                // OCSP_REQUEST.
                nd = ns.createLDAPRequest(Base64.decode(ocspReq1.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", "");
                nd2 = ns.sendLDAPRequest(nd);
                // A null reply is skipped silently. An exception in any block goes to the single
                // catch and stops the remaining blocks.
                if (nd2 != null) {
                    byte[] data = nd2.getData();
                    String str = new String(Base64.encode(data));
                    System.out.println("resp = " + str);
                }
            }

            if (t == 2 || t == 0) {
                nd = ns.createLDAPRequest(Base64.decode(ocspReq2.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", "");
                nd2 = ns.sendLDAPRequest(nd);
                if (nd2 != null) {
                    byte[] data = nd2.getData();
                    String str = new String(Base64.encode(data));
                    System.out.println("resp = " + str);
                }
            }

            if (t == 3 || t == 0) {
                nd = ns.createLDAPRequest(Base64.decode(ocspReq3.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", "");
                nd2 = ns.sendLDAPRequest(nd);
                if (nd2 != null) {
                    byte[] data = nd2.getData();
                    String str = new String(Base64.encode(data));
                    System.out.println("resp = " + str);
                }
            }

            if (t == 4 || t == 0) {
                nd = ns.createLDAPRequest(Base64.decode(ocspReq4.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", "");
                nd2 = ns.sendLDAPRequest(nd);
                if (nd2 != null) {
                    byte[] data = nd2.getData();
                    String str = new String(Base64.encode(data));
                    System.out.println("resp = " + str);
                }
            }

            if (t == 5 || t == 0) {
                nd = ns.createLDAPRequest(Base64.decode(ocspReq5.getBytes()), OCSP_REQUEST, NetworkRequest.AUTH_NONE, url, "", "");
                nd2 = ns.sendLDAPRequest(nd);
                if (nd2 != null) {
                    byte[] data = nd2.getData();
                    String str = new String(Base64.encode(data));
                    System.out.println("resp = " + str);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a certificate, parses it with the library provider and checks its validity dates. It
     * then downloads CRLs and reports the certificate as revoked if its serial number appears in
     * any of them.
     */
    private static void testCert() {
        TumarCSP tc = new TumarCSP();
        try {
            tc.init();
            String login = "ESEDO004";
            String password = "";
            String idCard = "";
            boolean signCert = true;
            String certPolicy = "1.3.6.1.4.1.6801.1.5.8";

            String cert = tc.getCertificate(login, password, idCard, signCert, certPolicy);
            System.out.println("cert = " + cert);

            // Parsing uses the named provider, like tsp.cer in testTsp1, so the same registration
            // rule applies.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
            ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(cert.getBytes()));
            X509Certificate cert1 = (X509Certificate) factory.generateCertificate(bIn);
            // Throws CertificateExpiredException or CertificateNotYetValidException when the
            // current time is outside the certificate's validity window. In that case control goes
            // to the catch, and no CRL is fetched.
            cert1.checkValidity();

            // Covers the URLs found in the certificate plus the one fixed URL that loadCRLs always
            // appends.
            List crls = loadCRLs(cert1);
            for(Iterator it = crls.iterator(); it.hasNext();){
                X509CRL crl = (X509CRL)it.next();
	        //проверяем серийный номер в CRL
                boolean revoked = new VerifyFunctions().checkCertificateSnInCRL(Base64.decode(cert.getBytes()), crl.getEncoded());
	        // Output appears only for a CRL that lists the serial number, so a certificate that is
	        // not revoked prints nothing here.
	        if(revoked){
                    System.out.println("revoked = " + revoked);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            tc.destroy();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        // Catches its own exceptions, so a failed time-stamp run never stops the verification that
        // follows.
        testTsp1();
        
        String data1 = "\u0414\u0430\u0418\u0432\u0430\u043d\u043e\u0432\u041f\u0435\u0442\u0440\u0421\u0435\u0440\u0433\u0435\u0435\u0432\u0438\u0447\u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u041e\u0442\u0434\u0435\u043b\u043e\u043c \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0439 \u0441\u043b\u0443\u0436\u0431\u044b \u0438 \u043a\u0430\u0434\u0440\u043e\u0432\u043e\u0439 \u043f\u043e\u043b\u0438\u0442\u0438\u043a\u0438 \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u041e\u043b\u0435\u0433\u0421\u0438\u0434\u043e\u0440\u043e\u0432\u0418\u0433\u043e\u0440\u0435\u0432\u0438\u04471978-10-20\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u0438\u043a \u0414\u0435\u043f\u0430\u0440\u0442\u0430\u043c\u0435\u043d\u0442\u0430 \u043f\u043e \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044e \u0441\u0443\u0434\u0435\u0431\u043d\u044b\u0445 \u0430\u043a\u0442\u043e\u0432 \u0433\u043e\u0440\u043e\u0434\u0430 \u0410\u043b\u043c\u0430\u0442\u044b \u041a\u043e\u043c\u0438\u0442\u0435\u0442\u0430 \u043f\u043e \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044e \u0441\u0443\u0434\u0435\u0431\u043d\u044b\u0445 \u0430\u043a\u0442\u043e\u0432 \u041c\u0438\u043d\u0438\u0441\u0442\u0435\u0440\u0441\u0442\u0432\u0430 \u044e\u0441\u0442\u0438\u0446\u0438\u0438 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435\u041a\u043e\u0437\u043b\u043e\u0432\u0414\u0435\u043d\u0438\u0441\u041f\u0430\u0432\u043b\u043e\u0432\u0438\u0447\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u041e\u0440\u043b\u043e\u0432\u0411\u043e\u0440\u0438\u0441\u042e\u0440\u044c\u0435\u0432\u0438\u0447\u0417\u0430\u043c\u0435\u0441\u0442\u0438\u0442\u0435\u043b\u044c \u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0421\u043c\u0438\u0440\u043d\u043e\u0432\u0430\u041e\u043b\u044c\u0433\u0430\u0412\u0438\u043a\u0442\u043e\u0440\u043e\u0432\u043d\u0430\u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0413\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e-\u043f\u0440\u0430\u0432\u043e\u0432\u044b\u043c \u043e\u0442\u0434\u0435\u043b\u043e\u043c \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0418\u0432\u0430\u043d\u043e\u0432\u041f\u0435\u0442\u0440\u0421\u0435\u0440\u0433\u0435\u0435\u0432\u0438\u0447\u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u041e\u0442\u0434\u0435\u043b\u043e\u043c \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0439 \u0441\u043b\u0443\u0436\u0431\u044b \u0438 \u043a\u0430\u0434\u0440\u043e\u0432\u043e\u0439 \u043f\u043e\u043b\u0438\u0442\u0438\u043a\u0438 \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d";
        String data2 = "\u0414\u0430\u0418\u0432\u0430\u043d\u043e\u0432\u041f\u0435\u0442\u0440\u0421\u0435\u0440\u0433\u0435\u0435\u0432\u0438\u0447\u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u041e\u0442\u0434\u0435\u043b\u043e\u043c \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0439 \u0441\u043b\u0443\u0436\u0431\u044b \u0438 \u043a\u0430\u0434\u0440\u043e\u0432\u043e\u0439 \u043f\u043e\u043b\u0438\u0442\u0438\u043a\u0438 \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0421\u0438\u0434\u043e\u0440\u043e\u0432\u041e\u043b\u0435\u0433\u0418\u0433\u043e\u0440\u0435\u0432\u0438\u04471978-10-20\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u0438\u043a \u0414\u0435\u043f\u0430\u0440\u0442\u0430\u043c\u0435\u043d\u0442\u0430 \u043f\u043e \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044e \u0441\u0443\u0434\u0435\u0431\u043d\u044b\u0445 \u0430\u043a\u0442\u043e\u0432 \u0433\u043e\u0440\u043e\u0434\u0430 \u0410\u043b\u043c\u0430\u0442\u044b \u041a\u043e\u043c\u0438\u0442\u0435\u0442\u0430 \u043f\u043e \u0438\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044e \u0441\u0443\u0434\u0435\u0431\u043d\u044b\u0445 \u0430\u043a\u0442\u043e\u0432 \u041c\u0438\u043d\u0438\u0441\u0442\u0435\u0440\u0441\u0442\u0432\u0430 \u044e\u0441\u0442\u0438\u0446\u0438\u0438 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u041d\u0430\u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435\u041a\u043e\u0437\u043b\u043e\u0432\u0414\u0435\u043d\u0438\u0441\u041f\u0430\u0432\u043b\u043e\u0432\u0438\u0447\u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u041e\u0440\u043b\u043e\u0432\u0411\u043e\u0440\u0438\u0441\u042e\u0440\u044c\u0435\u0432\u0438\u0447\u0417\u0430\u043c\u0435\u0441\u0442\u0438\u0442\u0435\u043b\u044c \u0420\u0443\u043a\u043e\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044f \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0421\u043c\u0438\u0440\u043d\u043e\u0432\u0430\u041e\u043b\u044c\u0433\u0430\u0412\u0438\u043a\u0442\u043e\u0440\u043e\u0432\u043d\u0430\u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u0413\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e-\u043f\u0440\u0430\u0432\u043e\u0432\u044b\u043c \u043e\u0442\u0434\u0435\u043b\u043e\u043c \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0418\u0432\u0430\u043d\u043e\u0432\u041f\u0435\u0442\u0440\u0421\u0435\u0440\u0433\u0435\u0435\u0432\u0438\u0447\u0417\u0430\u0432\u0435\u0434\u0443\u044e\u0449\u0438\u0439 \u041e\u0442\u0434\u0435\u043b\u043e\u043c \u0433\u043e\u0441\u0443\u0434\u0430\u0440\u0441\u0442\u0432\u0435\u043d\u043d\u043e\u0439 \u0441\u043b\u0443\u0436\u0431\u044b \u0438 \u043a\u0430\u0434\u0440\u043e\u0432\u043e\u0439 \u043f\u043e\u043b\u0438\u0442\u0438\u043a\u0438 \u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u0438 \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d" +
                "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u041f\u0440\u0435\u0437\u0438\u0434\u0435\u043d\u0442\u0430 \u0420\u0435\u0441\u043f\u0443\u0431\u043b\u0438\u043a\u0438 \u041a\u0430\u0437\u0430\u0445\u0441\u0442\u0430\u043d";
        
        // A second, separate library instance. It must be initialised before verifyString and is
        // destroyed at the end of main.
        TumarCSP tcp = new TumarCSP();
        tcp.init();

        String sign = "MIAGCSqGSIb3DQEHAqCAMIACAQExEDAOBgorBgEEAbURAQIBBQAwgAYJKoZIhvcNAQcBoIAkgASCA+gwSlRRc05DVTBMRFJnOUMxMFlqUXZ0Q3kwSnpRc05HQTBMRFJndENWMFlEUXV0QzQwTDNRdnRDeTBMalJoOUNYMExEUXN0QzEwTFRSZzlHTzBZblF1TkM1SU5DZTBZTFF0TkMxMEx2UXZ0QzhJTkN6MEw3UmdkR0QwTFRRc05HQTBZSFJndEN5MExYUXZkQzkwTDdRdVNEUmdkQzcwWVBRdHRDeDBZc2cwTGdnMExyUXNOQzAwWURRdnRDeTBMN1F1U0RRdjlDKzBMdlF1TkdDMExqUXV0QzRJTkNRMExUUXZOQzQwTDNRdU5HQjBZTFJnTkN3MFliUXVOQzRJTkNmMFlEUXRkQzMwTGpRdE5DMTBMM1JndEN3SU5DZzBMWFJnZEMvMFlQUXNkQzcwTGpRdXRDNElOQ2EwTERRdDlDdzBZWFJnZEdDMExEUXZkQ1EwTFRRdk5DNDBMM1F1TkdCMFlMUmdOQ3cwWWJRdU5HUElOQ2YwWURRdGRDMzBMalF0TkMxMEwzUmd0Q3dJTkNnMExYUmdkQy8wWVBRc2RDNzBMalF1dEM0SU5DYTBMRFF0OUN3MFlYUmdkR0MwTERRdmRDUTBZRFF2TkN3MEwzUWtOQy8wTGpRdGRDeTBLSFFzTkN4MFl2UmdOQyswTExRdU5HSE1UazNPQzB4TUMweU1OQ2QwTERSaDlDdzBMdlJqTkM5MExqUXVpRFFsTkMxMEwvUXNOR0EwWUxRc05DODBMWFF2ZEdDMExBZzBML1F2aURRdU5HQjBML1F2dEM3MEwzUXRkQzkwTGpSamlEUmdkR0QwTFRRdGRDeDBMM1JpOUdGSU5DdzBMclJndEMrMExJZzBMUFF2dEdBMEw3UXROQ3dJTkNRMEx2UXZOQ3cwWUxSaXlEUW10QyswTHpRdU5HQzBMWFJndEN3SU5DLzBMNGcwTGpSZ2RDLzBMN1F1OUM5MExYUXZkQzQwWTRnMFlIUmc5QzAwTFhRc2RDOTBZdlJoU0RRc05DNjBZTFF2dEN5SU5DYzBMalF2ZEM0MFlIUmd0QzEwWURSZ2RHQzBMTFFzQ0RSanRHQjBZTFF1TkdHMExqUXVDRFFvTkMxMFlIUXY5R0QwTEhRdTlDNDBMclF1Q0RRbXRDdzBMZlFzTkdGMFlIUmd0Q3cwTDNRbmRDdzBMZlF2ZEN3MFlmUXRkQzkwTGpRdGRDYzBMRFJnZEM0MEx6UXZ0Q3kwSnJRc05HQTBMalF2TkNhMExEUXR0QzQwTHpRdXRDdzBMM1F2dEN5MExqUmg5Q2cwWVBRdXRDKzBMTFF2dEMwMExqUmd0QzEwTHZSBIID6GpDRFFrTkMwMEx6UXVOQzkwTGpSZ2RHQzBZRFFzTkdHMExqUXVDRFFuOUdBMExYUXQ5QzQwTFRRdGRDOTBZTFFzQ0RRb05DMTBZSFF2OUdEMExIUXU5QzQwTHJRdUNEUW10Q3cwTGZRc05HRjBZSFJndEN3MEwzUWtOQzAwTHpRdU5DOTBMalJnZEdDMFlEUXNOR0cwTGpRdUNEUW45R0EwTFhRdDlDNDBMVFF0ZEM5MFlMUXNDRFFvTkMxMFlIUXY5R0QwTEhRdTlDNDBMclF1Q0RRbXRDdzBMZlFzTkdGMFlIUmd0Q3cwTDNRbE5DKzBMM1FzTkM2MEw3UXN0Q2kwTERRdTlDejBMRFJndENoMEw3UXN0QzEwWUxRc2RDMTBMclF2dEN5MExqUmg5Q1gwTERRdk5DMTBZSFJndEM0MFlMUXRkQzcwWXdnMEtEUmc5QzYwTDdRc3RDKzBMVFF1TkdDMExYUXU5R1BJTkNRMExUUXZOQzQwTDNRdU5HQjBZTFJnTkN3MFliUXVOQzRJTkNmMFlEUXRkQzMwTGpRdE5DMTBMM1JndEN3SU5DZzBMWFJnZEMvMFlQUXNkQzcwTGpRdXRDNElOQ2EwTERRdDlDdzBZWFJnZEdDMExEUXZkQ1EwTFRRdk5DNDBMM1F1TkdCMFlMUmdOQ3cwWWJRdU5HUElOQ2YwWURRdGRDMzBMalF0TkMxMEwzUmd0Q3dJTkNnMExYUmdkQy8wWVBRc2RDNzBMalF1dEM0SU5DYTBMRFF0OUN3MFlYUmdkR0MwTERRdmRDUTBZWFF2TkMxMFlMUXZ0Q3kwTERRbU5DOTBMM1FzTkNjMExEUXU5QzQwTHJRdnRDeTBMM1FzTkNYMExEUXN0QzEwTFRSZzlHTzBZblF1TkM1SU5DVDBMN1JnZEdEMExUUXNOR0EwWUhSZ3RDeTBMWFF2ZEM5MEw0dDBML1JnTkN3MExMUXZ0Q3kwWXZRdkNEUXZ0R0MwTFRRdGRDNzBMN1F2Q0RRa05DMDBMelF1TkM5MExqUmdkR0MwWURRc05HRzBMalF1Q0RRbjlHQTBMWFF0OUM0MExUUXRkQzkwWUxRc0NEUW9OQzEwWUhRdjlHRDBMSFF1OUM0MExyUXVDRFFtdEN3MExmUXNOR0YwWUhSZ3RDdzBMM1FrTkMwMEx6UXVOQzkwTGpSZ2RHQzBZRFFzTkdHMExqUmp5RFFuOUdBMExYUXQ5QzQwTFRRdGRDOTBZTFFzQ0RRb05DMTBZSFF2OUdEMExIUXU5QzQwTHJRdUNEUW10Q3cwTGZRc05HRjBZSFJndEN3MEwzUWxOQ3cEggG4MFlQUXRkR0kwTDdRc3RDYzBMRFJnTkN3MFlMUWxkR0EwTHJRdU5DOTBMN1FzdEM0MFlmUWw5Q3cwTExRdGRDMDBZUFJqdEdKMExqUXVTRFFudEdDMExUUXRkQzcwTDdRdkNEUXM5QyswWUhSZzlDMDBMRFJnTkdCMFlMUXN0QzEwTDNRdmRDKzBMa2cwWUhRdTlHRDBMYlFzZEdMSU5DNElOQzYwTERRdE5HQTBMN1FzdEMrMExrZzBML1F2dEM3MExqUmd0QzQwTHJRdUNEUWtOQzAwTHpRdU5DOTBMalJnZEdDMFlEUXNOR0cwTGpRdUNEUW45R0EwTFhRdDlDNDBMVFF0ZEM5MFlMUXNDRFFvTkMxMFlIUXY5R0QwTEhRdTlDNDBMclF1Q0RRbXRDdzBMZlFzTkdGMFlIUmd0Q3cwTDNRa05DMDBMelF1TkM5MExqUmdkR0MwWURRc05HRzBMalJqeURRbjlHQTBMWFF0OUM0MExUUXRkQzkwWUxRc0NEUW9OQzEwWUhRdjlHRDBMSFF1OUM0MExyUXVDRFFtdEN3MExmUXNOR0YwWUhSZ3RDdzBMMD0AAAAAAACggDCCA1EwggLaoAMCAQICICexlrxyjTnq5YAyaSWGsymVrj7OqGUqbzNNf/cdpv2VMA4GCisGAQQBtREBAgIFADB5MSIwIAYJKoZIhvcNAQkBFhNhaXNzdXBwb3J0QGdhbW1hLmt6MTAwLgYDVQQDDCfQo9C00L7RgdGC0L7QstC10YDRj9GO0YnQuNC5INCm0LXQvdGC0YAxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQswCQYDVQQGEwJLWjAeFw0xMjAxMjcwOTExNTJaFw0xMzAxMjYwOTExNTJaMGoxCzAJBgNVBAYTAktaMRUwEwYDVQQIDAzQkNGB0YLQsNC90LAxDTALBgNVBAoMBNCQ0J8xNTAzBgNVBAMMLNCU0LDRg9C10YjQvtCyINCc0LDRgNCw0YIg0JXRgNC60LjQvdC+0LLQuNGHMGMwDgYKKwYBBAG1EQEFCAUAA1EABgIAADqqAAAARUMxAAIAADlDynH4FDVZJstw4RqricR0zoQcoHcCrb99LH0OLjYMLwWo90I6cEhI5FfhjPvZiP2I8ut/SpDhagRRhn5dm7GjggEzMIIBLzALBgNVHQ8EBAMCBsAwKQYDVR0OBCIEICexlrxyjTnq5YAyaSWGsymVrj7OqGUqbzNNf/cdpv2VMIHOBgNVHSMEgcYwgcOAICkTNyAofH/u8OPKZlAIw2sCDAZ9hxN8BQGoZddA9oO5oX2kezB5MSIwIAYJKoZIhvcNAQkBFhNhaXNzdXBwb3J0QGdhbW1hLmt6MTAwLgYDVQQDDCfQo9C00L7RgdGC0L7QstC10YDRj9GO0YnQuNC5INCm0LXQvdGC0YAxFDASBgNVBAoMC9Cj0KYg0JDQmNChMQswCQYDVQQGEwJLWoIgKRM3ICh8f+7w48pmUAjDawIMBn2HE3wFAahl10D2g7kwJAYKKAAMgm2yYoJDIAQWDBTQldCh0K3QlNCeINCT0J4g0KDQmjAOBgorBgEEAbURAQICBQADYQDydaL8g2mHTwkd05kut2V7JXVcqp2c4CE89f3WRCqq4wLWO4PptMh8oDTqFiU1oGWPaBQivRM1gWnDKoENQ2Z2XPiVo96QAZ/7RnZOsThFB0oB/BNnZ4tY3nQJOgpHiPYAADGCAXQwggFwAgEBMIGdMHkxIjAgBgkqhkiG9w0BCQEWE2Fpc3N1cHBvcnRAZ2FtbWEua3oxMDAuBgNVBAMMJ9Cj0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0KbQtdC90YLRgDEUMBIGA1UECgwL0KPQpiDQkNCY0KExCzAJBgNVBAYTAktaAiAnsZa8co056uWAMmklhrMpla4+zqhlKm8zTX/3Hab9lTAOBgorBgEEAbURAQIBBQCgaTAYBgkqhkiG9w0BCQMxCwYJKoZIhvcNAQcBMBwGCSqGSIb3DQEJBTEPFw0xMjEwMTMwNjIxMzFaMC8GCSqGSIb3DQEJBDEiBCCtQzfqEPFu/v2SSj+YPsSM1GSnhymlCZ77XE8LQ9a06TAOBgorBgEEAbURAQICBQAEQBiW7Qfe6bD95CizI9ZOsyUM3ChrpOAM0GEZFt3k7qfvFX4Z6nQH0wx/vRXdvaUcGLr7RQV+GVg9aeYx38oWZmEAAAAAAAA=";
        // verifyString takes Base64 text, so each string is first turned into UTF-8 bytes and then
        // encoded.
        String encoded1 = new String(Base64.encode(data1.getBytes("UTF-8")));
        String encoded2 = new String(Base64.encode(data2.getBytes("UTF-8")));

        // Both calls use the same fixed signature. The two printed results show which text, if
        // either, it verifies.
        String result = tcp.verifyString(encoded1, sign);
        System.out.println(result);

        String result2 = tcp.verifyString(encoded2, sign);
        System.out.println(result2);

        // Prints the positions where the two Base64 texts differ. Base64 turns every 3 input bytes
        // into 4 characters, so a differing byte at index 10 (group 10/3 = 3) shows up among
        // characters 12 to 15.
        compareStrs(encoded1, encoded2);

        tcp.destroy();

    }

    private static String strToCodes(String s) {
        char[] ca = s.toCharArray();
        StringBuffer s2 = new StringBuffer();
        for (int i = 0; i < ca.length; i++) {
            if (ca[i] < 256) {
                s2.append(ca[i]);
                continue;
            }
            String s1 = Integer.toHexString(0x10000 + ca[i])
                                      .substring(1);
            s2.append("\\u").append(s1);
        }
        return s2.toString();
    }

 /**
  * Prints each index where the two strings hold different characters.
  */
 private static void compareStrs(String s1, String s2) {
     char[] c1 = s1.toCharArray();
     char[] c2 = s2.toCharArray();

     // The loop runs over the first string's length. The second string must be at least that long,
     // or c2[i] throws ArrayIndexOutOfBoundsException. Extra trailing characters in the second
     // string are never compared.
     for (int i = 0; i < c1.length; i++) {
        if (c1[i] != c2[i])
            System.out.println("i = " + i + "; char1 = " + c1[i] + "; char2 = " + c2[i]);
     }
 }

 /**
  * Downloads and parses every CRL reachable from the certificate's distribution-point URLs, plus
  * one fixed URL, and returns them in URL order.
  */
 protected static List<X509CRL> loadCRLs(X509Certificate userCert) throws IOException, StreamParsingException {
        X509CRLParser crlParser = new X509CRLParser();
        InputStream inStream = null;
        List<X509CRL> crlList = new LinkedList<X509CRL>();
        // getCRLs returns a mutable list, which this method relies on when it appends to it on the
        // next line.
        List crlURLs = getCRLs(userCert);
        // The fixed URL is built from ecp.host and ecp.httpPort, with defaults. Because it is
        // always appended, the size check below always passes.
        crlURLs.add("http://" + System.getProperty("ecp.host", "203.0.113.37") + ":" + System.getProperty("ecp.httpPort", "5555") + "/crl/RevList.crl");

        if(crlURLs.size()>0){
            System.out.println("CRL urls size = "+crlURLs.size());
            for(Iterator<String> crlURLsIter = crlURLs.iterator(); crlURLsIter.hasNext();){
		// A malformed URL or a failed connection throws IOException out of the method. The
		// remaining URLs are not tried, and no partial list is returned.
		inStream = new URL(crlURLsIter.next()).openStream();
		try {
		    // The parser is reused for each URL and is re-initialised on each new stream before
		    // reading.
		    crlParser.engineInit(inStream);
		    // engineReadAll returns every CRL in one stream, so a single URL can add several
		    // entries.
		    Collection collection = crlParser.engineReadAll();
	            System.out.println("CRLParser returnes elements: "+collection.size());
	            for(Iterator it = collection.iterator(); it.hasNext();){
	                Object o = it.next();
        	        // Each element is cast to X509CRL. Anything else throws ClassCastException,
        	        // which propagates after the finally block closes the stream.
        	        crlList.add((X509CRL)o);
                    }
		} finally {
                    // Closes the stream for this URL whether or not parsing succeeded.
                    if(inStream != null) inStream.close();
		}
            }
        }
        return crlList;
    }

    private static List<String> getCRLs(X509Extension ext){
        // getExtensionValue returns the DER-encoded extension, tags and lengths included. That is
        // why URLs are found by searching for "http" instead of reading fields.
        byte[] encPoints = ext.getExtensionValue("2.5.29.31");
        LinkedList crls = new LinkedList();
        if(encPoints == null)
            return crls;
        // Converts the bytes with the platform default charset. ASCII URL characters survive,
        // while the surrounding DER bytes become arbitrary characters.
        String s = new String(encPoints);
        String http = "http";
        for(int startPosition = 0;startPosition>=0;){
            // Every occurrence of "http" starts a candidate URL, including one that falls inside
            // an earlier URL.
            int p1 = s.indexOf(http, startPosition);
            if(p1>=0){
                // Looks for the first character with code 0 after the match, treated as the end of
                // the URL.
                int p2 = s.indexOf(0, p1);
                String crl = (p2>p1)?s.substring(p1,p2-1):s.substring(p1);
                // A cut that still ends in the character '0' loses that character as well.
                if(p2>p1 && crl.endsWith("0"))
                    crl = crl.substring(0,crl.length()-1);
                if(crl.trim().toLowerCase().startsWith("http"))
                    crls.add(crl.indexOf(".crl") < 0 ? crl : crl.substring(0, crl.indexOf(".crl")+4));
                // The next search starts one character past this match. When no further "http"
                // exists, startPosition becomes -1 and the loop ends.
                startPosition = s.indexOf(http,p1+1);
            }else
                startPosition = -1;

        }
        return crls;
    }
}
