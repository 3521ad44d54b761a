/*
 * Declares the HTTP API as a Retrofit service interface, where each method maps one server script
 * to a typed Call whose JSON body is parsed into a model class. A caller gets an implementation
 * from Retrofit (FirebaseAcelera obtains it through ApiUtils.getAPIService()) and must then
 * execute or enqueue the returned Call, because nothing is sent before that. Form-encoded methods
 * send plain key/value pairs, while multipart methods take scalars already wrapped as RequestBody
 * plus photo parts. Methods that carry a session token send it in a request header, and the rest
 * rely only on form fields.
 */
package cl.melnevex.acelera.helpers;

import cl.melnevex.acelera.models.CarInfo;
import cl.melnevex.acelera.models.CarList;
import cl.melnevex.acelera.models.Profile;
import cl.melnevex.acelera.models.ResponseNewCar;
import cl.melnevex.acelera.models.SaleList;
import cl.melnevex.acelera.models.SearchList;
import cl.melnevex.acelera.models.carBrands;
import cl.melnevex.acelera.models.carModels;
import cl.melnevex.acelera.models.carType;
import cl.melnevex.acelera.models.chatCount;
import cl.melnevex.acelera.models.feedBack;
import cl.melnevex.acelera.models.feedBackLogin;
import cl.melnevex.acelera.models.feedBackRecoverPassword;
import cl.melnevex.acelera.models.feedBackSignUp;
import cl.melnevex.acelera.models.loginData;
import cl.melnevex.acelera.models.preferences;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * Retrofit builds the implementation at runtime from these annotations, so every annotation value
 * and form key must match what the server scripts read.
 */
public interface APIService {
    /**
     * Every endpoint path is built by prepending this constant, so changing it moves all endpoints
     * together; it must remain a compile-time constant because annotation values require one.
     */
    String path = "";


    /**
     * This is the only GET in the interface, and it sends no token, query parameters or body.
     */
    @GET(path+"/chat_count.php")
    Call<chatCount> getChatCount();

    /**
     * No token header is sent because this call is what establishes the session, and all eight
     * values travel as form fields.
     */
    @FormUrlEncoded
    @POST(path+"/login.php")
    Call<loginData> loginUser(
            @Field("idFB") String idFB,
            @Field("nombre") String nombre,
            @Field("apellido") String apellido,
            @Field("correo") String correo,
            @Field("ciudad") String ciudad,
            @Field("fecha_nacimiento") String fecha_nacimiento,
            @Field("token") String token,
            @Field("tipo") String tipo
    );

    /**
     * The session token goes in the header and the user ID goes in the body, which is the pattern
     * most authenticated calls here follow.
     */
    @FormUrlEncoded
    @POST(path+"/tipos.php")
    Call<carType> queryCarTypes(  @Header("X-Acelera-Token") String token, @Field("idusuario") int idUsuario);

    /**
     * This call is unauthenticated and filters brands only by the type string.
     */
    @FormUrlEncoded
    @POST(path+"/marcas.php")
    Call<carBrands> queryCarBrands(  @Field("tipo") String type);


    @FormUrlEncoded
    @POST(path+"/modelos.php")
    Call<carModels> queryCarModels(  @Field("tipo") String type, @Field("modelo") String marca);


    @Multipart
    @POST(path+"/acelera.php")
    Call<ResponseNewCar> newCar(
            @Header("X-Acelera-Token") String token,
            @Part("ano") RequestBody ano,
            @Part("kilometraje") RequestBody km,
            @Part("precio") RequestBody precio,
            @Part("descripcion") RequestBody descripcion,
            @Part("tipo") RequestBody tipo,
            @Part("plan") RequestBody plan,
            @Part("marca") RequestBody marca,
            @Part("modelo") RequestBody modelo,
            @Part("region") RequestBody region,
            @Part("idusuario") RequestBody idusuario,
            @Part List<MultipartBody.Part> fotos
    );

    @FormUrlEncoded
    @POST(path+"/logout.php")
    Call<feedBack> signout(
            @Header("X-Acelera-Token") String token,
            @Field("tipo") String tipo

    );


    /**
     * This call fetches one car by its ID without any token.
     */
    @FormUrlEncoded
    @POST(path+"/obtener-auto.php")
    Call<CarInfo> getCarInfo(
            @Field("idauto") int idAuto
    );


    @FormUrlEncoded
    @POST(path+"/obtener-perfil.php")
    Call<Profile> getProfile(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario

    );


    @FormUrlEncoded
    @POST(path+"/obtener-vendedor.php")
    Call<SaleList> getSales(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario

    );

    /**
     * This targets the same script as updateProfileImage, but it is form-encoded and sends no
     * photo, so use it when only text fields change.
     */
    @FormUrlEncoded
    @POST(path+"/guardar-perfil.php")
    Call<feedBack> updateProfile(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario,
            @Field("correo") String correo,
            @Field("ciudad") String ciudad,
            @Field("telefono") String telefono,
            @Field("birthday") String birthday

    );

    /**
     * This is the multipart twin of updateProfile: it sends the same field names plus one photo
     * part, so every value must be wrapped as a RequestBody.
     */
    @Multipart
    @POST(path+"/guardar-perfil.php")
    Call<feedBack> updateProfileImage(
            @Header("X-Acelera-Token") String token,
            @Part("idusuario") RequestBody idusuario,
            @Part("correo") RequestBody correo,
            @Part("ciudad") RequestBody ciudad,
            @Part("telefono") RequestBody telefono,
            @Part("birthday") RequestBody birthday,
            @Part MultipartBody.Part foto

    );



    /**
     * Two different tokens are involved: the header carries the session token, and the form field
     * "token" carries the push-notification token. FirebaseAcelera calls this with tipo "android".
     */
    @FormUrlEncoded
    @POST(path+"/token.php")
    Call<ResponseBody> sendToken(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario,
            @Field("token") String token_notification,
            @Field("tipo") String tipo
    );

    /**
     * This shares its script with search but sends ano0/ano1 and singuardar instead of
     * desde/hasta. The price bounds are ints, while the mileage and year bounds are strings.
     */
    @FormUrlEncoded
    @POST(path+"/buscar-auto.php")
    Call<CarList> searchHome(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario,
            @Field("tipo") String tipo,
            @Field("marca") String marca,
            @Field("modelo") String modelo,
            @Field("precio0") int precio0,
            @Field("precio1") int precio1,
            @Field("km0") String km0,
            @Field("km1") String km1,
            @Field("region") String region,
            @Field("ano0") String ano0,
            @Field("ano1") String ano1,
            @Field("singuardar") String singuardar
    );

    /**
     * This uses the same script and leading fields as searchHome, but its last two fields are
     * desde and hasta.
     */
    @FormUrlEncoded
    @POST(path+"/buscar-auto.php")
    Call<CarList> search(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario,
            @Field("tipo") String tipo,
            @Field("marca") String marca,
            @Field("modelo") String modelo,
            @Field("precio0") int precio0,
            @Field("precio1") int precio1,
            @Field("km0") String km0,
            @Field("km1") String km1,
            @Field("region") String region,
            @Field("desde") String desde,
            @Field("hasta") String hasta
    );

    @FormUrlEncoded
    @POST(path+"/mas-intereses.php")
    Call<CarList> moreCars(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario
    );

    /**
     * This re-runs a search the server has stored, identified by idbusqueda, and returns the same
     * CarList shape as a fresh search.
     */
    @FormUrlEncoded
    @POST(path+"/buscar-anterior.php")
    Call<CarList> searchStored(
            @Header("X-Acelera-Token") String token,
            @Field("idbusqueda") int idbusqueda,
            @Field("idusuario") int idusuario
    );

    @FormUrlEncoded
    @POST(path+"/obtener-busquedas.php")
    Call<SearchList> getSearches(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario
    );

    /**
     * The search ID from getSearches identifies which stored search to delete.
     */
    @FormUrlEncoded
    @POST(path+"/eliminar-busqueda.php")
    Call<feedBack> removeSearch(
            @Header("X-Acelera-Token") String token,
            @Field("idbusqueda") int idbusqueda
    );

    @FormUrlEncoded
    @POST(path+"/eliminar-auto.php")
    Call<feedBack> removeCar(
            @Header("X-Acelera-Token") String token,
            @Field("idauto") int idauto
    );

    /**
     * Like signIn and forgotPassword, this call has no token header because the user has no
     * session yet.
     */
    @FormUrlEncoded
    @POST(path+"/registro.php")
    Call<feedBackSignUp> registerNew(
            @Field("nombre") String nombre,
            @Field("apellido") String apellido,
            @Field("ciudad") String ciudad,
            @Field("correo") String correo,
            @Field("contrasena") String contrasena,
            @Field("rut") String rut
    );

    /**
     * This call also sends no token and identifies the user only by the idusuario field.
     */
    @FormUrlEncoded
    @POST(path+"/completar-registro.php")
    Call<feedBack> registerUpdate(
            @Field("idusuario") int idusuario,
            @Field("ciudad") String ciudad,
            @Field("comuna") String comuna,
            @Field("telefono") String telefono,
            @Field("rut") String rut,
            @Field("tipo") String tipo
    );

    @FormUrlEncoded
    @POST(path+"/login-manual.php")
    Call<feedBackLogin> signIn(
            @Field("correo") String correo,
            @Field("contrasena") String contrasena,
            @Field("tipo") String tipo
    );

    @FormUrlEncoded
    @POST(path+"/email-contrasena.php")
    Call<feedBackRecoverPassword> forgotPassword(
            @Field("correo") String correo
    );

    /**
     * Retrofit sends each element of a named list parameter as a separate part under the same
     * name. The "[]" suffix lets a PHP script collect those parts into an array, so ordennuevas
     * and idseliminar arrive as arrays, and the unnamed foto list follows the same rule as in
     * newCar.
     */
    @Multipart
    @POST(path+"/guardar-auto.php")
    Call<feedBack> updateCar(
            @Header("X-Acelera-Token") String token,
            @Part("idusuario") RequestBody idusuario,
            @Part("orden") RequestBody orden,
            @Part("km") RequestBody km,
            @Part("precio") RequestBody precio,
            @Part("descripcion") RequestBody descripcion,
            @Part("idauto") RequestBody idauto,
            @Part("ordennuevas[]") ArrayList<RequestBody> ordennuevas,
            @Part("idseliminar[]") ArrayList<RequestBody> idseliminar,
            @Part List<MultipartBody.Part> foto
    );

    /**
     * Unlike most calls here, idusuario is a String in this method, so the caller converts it
     * before calling.
     */
    @FormUrlEncoded
    @POST(path+"/enviar-feedback.php")
    Call<feedBack> postFeedback(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") String idusuario,
            @Field("comentarios") String comentarios,
            @Field("puntaje") String puntaje,
            @Field("logro_completar") String logro_completar,
            @Field("tipo_usuario") String tipo_usuario
    );

    @FormUrlEncoded
    @POST(path+"/enviar-feedback-eliminar.php")
    Call<feedBack> postFeedbackDelete(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") String idusuario,
            @Field("comentarios") String comentarios,
            @Field("puntaje") String puntaje,
            @Field("razon") String razon
    );

    /**
     * Here tipo is sent as an int, whereas most other calls send it as a string.
     */
    @FormUrlEncoded
    @POST(path+"/interes.php")
    Call<feedBack> sendLike(
            @Header("X-Acelera-Token") String token,
            @Field("idauto") int idauto,
            @Field("idusuario") int idusuario,
            @Field("tipo") int tipo
    );

    @POST(path+"/pref-notificaciones.php")
    Call<preferences> getPrefNotifications(
            @Header("X-Acelera-Token") String token
    );

    /**
     * Both notification-setting updates return a raw ResponseBody, so success is judged only by
     * the HTTP status.
     */
    @FormUrlEncoded
    @POST(path+"/act-cadacuantos.php")
    Call<ResponseBody> updateNotificationsAcum(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario,
            @Field("cuantos") int cuantos
    );

    @FormUrlEncoded
    @POST(path+"/act-not-msjs.php")
    Call<ResponseBody> updateNotificationsConfig(
            @Header("X-Acelera-Token") String token,
            @Field("idusuario") int idusuario,
            @Field("valor") int valor,
            @Field("tipo") String tipo
    );
}
