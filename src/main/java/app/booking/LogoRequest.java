/*
 * GET request for a site's logo, addressed by the site's remote id.
 */
package app.booking;

class LogoRequest extends BaseRequest {
    private static final String LOGO_PATH = "site/logo/";
    LogoRequest(Site site) {
        super(LOGO_PATH + site.getRemoteId(), WebServiceTask.HttpMethod.GET);
    }
}
