/*
 * Backs the settings screen: writes the server address, key and model choice to SettingsStore and
 * probes the backend through ApiClient. Three read-only flows expose the check results, a busy
 * flag and the model list. Saving updates settings before launching a health test and a model
 * reload, each in its own viewModelScope coroutine. The model list starts as SunoModel.FALLBACK
 * and changes only on a successful fetch.
 */
package com.ixvania.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixvania.data.ApiClient
import com.ixvania.data.SettingsStore
import com.ixvania.data.SunoModel

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    val settings: SettingsStore,
    private val api: ApiClient,
) : ViewModel() {

    private val _checks = MutableStateFlow<List<Check>>(emptyList())
    val checks: StateFlow<List<Check>> = _checks.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _models = MutableStateFlow<List<SunoModel>>(SunoModel.FALLBACK)
    val models: StateFlow<List<SunoModel>> = _models.asStateFlow()

    init { loadModels() }

    fun loadModels() = viewModelScope.launch {
        runCatching { api.models() }.onSuccess { _models.value = it }
        // На ошибке оставляем фолбэк.
    }

    fun setModel(key: String) = settings.update(model = key)

    fun save(url: String, key: String) {
        settings.update(serverUrl = url, apiKey = key)
        test()
        loadModels()
    }

    fun test() = viewModelScope.launch {
        // While a test is running, later calls return at once, so repeated taps do not start
        // overlapping checks.
        if (_busy.value) return@launch
        _busy.value = true
        _checks.value = try {
            val h = api.health()
            buildList {
                add(Check(true, "Сервер на связи"))
                val cookie = h.optBoolean("cookie")
                add(if (cookie) Check(true, "Аккаунт Suno подключён")
                    else Check(false, "Нет SUNO_COOKIE — запусти npm run login на компьютере"))
                add(if (h.optBoolean("agent")) Check(true, "Агент включён")
                    else Check(null, "Агент выключен (нет ANTHROPIC_API_KEY)"))
                // Credits are fetched only when a cookie is reported; a failure adds a failed row
                // and keeps the rows already built.
                if (cookie) {
                    runCatching { api.credits() }
                        .onSuccess { c ->
                            val plan = c.plan?.let { " · тариф $it" } ?: ""
                            add(Check(null, "Кредиты Suno: ${c.left}$plan"))
                        }
                        .onFailure { add(Check(false, "Suno: ${it.message}")) }
                }
            }
        } catch (e: Exception) {
            // Any failure of the health call replaces the whole list with this single failed row.
            listOf(Check(false, e.message ?: "Ошибка"))
        }
        _busy.value = false
    }
}
