/*
 * Supplies ApiClient's lazy initializer, handing back the single ApiClient held in InstanceHolder.
 */
package nortetor.app.model.api

internal class InstanceFactory : () -> ApiClient
{
    companion object
    {
        val instance = InstanceFactory()
    }

    override fun invoke(): ApiClient
    {
        return ApiClient.InstanceHolder.apiInstance
    }
}
