/*
 * Base type for output functions. init is a no-op here, and getResult returns empty text unless a
 * subclass overrides it. getValueByFtypeName fetches a value either by template expansion or by a
 * direct fType lookup. placeOfAsterisk starts empty and setPlaceOfAsterisk replaces it by
 * reference, which is how FTypeOutputEnrichmentModel supplies it.
 */
package zalmerio.eye.data.enrichment.function;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.data.enrichment.EventEnrichmentRequest;

public abstract class OutputEnrichmentFunction {
            protected Logger log = Logger.getLogger(this.getClass());
            protected String ftypes;
            protected HashMap<String , String> placeOfAsterisk = new HashMap<>();

            public void init(String[] options) throws Exception{

            }

            public String getResult(EventEnrichmentRequest request){
                return "";
            }

            public void setPlaceOfAsterisk(HashMap<String , String> placeOfAsterisk){
                this.placeOfAsterisk = placeOfAsterisk;
            }

            /**
             * A bracketed name such as "[src]" goes through replaceAsterisk with this function's
             * map; a name such as "src" goes to getSpecificResult. Only the first and last
             * characters are checked, so "[a]x[b]" expands both names. ftypeName must be non-null.
             */
            public String getValueByFtypeName(EventEnrichmentRequest request, String ftypeName) {
                String generatedValue = "";

                if (ftypeName.startsWith(EnrichmentFunctionUtil.squareBracketSeparatorPrefix) && ftypeName.endsWith(EnrichmentFunctionUtil.squareBracketSeparatorSuffix)) {
                    generatedValue = EnrichmentFunctionUtil.replaceAsterisk(request, ftypeName, placeOfAsterisk);
                } else {
                    generatedValue = request.getDataModel().getSpecificResult(ftypeName);
                }
                return generatedValue;
            }
}
